/*
 * Hosts the React Native component "JBLApp" on the older renderer without a concurrent root. At
 * creation it records whether CastBootstrap initialised. It broadcasts each configuration change
 * and consumes key events that JKeyEventModule asks to block.
 */
package net.norrovex.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.ReactRootView;

import media.castbridge.CastBootstrap;

public class MainActivity extends ReactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved state makes the superclass start as on a fresh launch,
        // even when the system recreates the activity.
        super.onCreate(null);

        // Stores the boolean result of CastBootstrap.tryInit on JGoogleCastModule.
        JGoogleCastModule.setIsSupported(CastBootstrap.tryInit(this));
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    protected String getMainComponentName() {
        return "JBLApp";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}.
     */
    @Override
    protected ReactActivityDelegate createReactActivityDelegate() {
        return new MainActivityDelegate(this, getMainComponentName());
    }

    public static class MainActivityDelegate
        extends ReactActivityDelegate {
        public MainActivityDelegate(
            ReactActivity activity,
            String mainComponentName
        ) {
            super(activity, mainComponentName);
        }

        @Override
        protected ReactRootView createRootView() {
            ReactRootView reactRootView = new ReactRootView(getContext());
            // Fabric is switched off, so the root view uses the older renderer;
            // isConcurrentRootEnabled below returns false to match.
            reactRootView.setIsFabric(false);
            return reactRootView;
        }

        @Override
        protected boolean isConcurrentRootEnabled() {
            return false;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Broadcasts the new Configuration, which is Parcelable, under the action
        // "onConfigurationChanged" to any receiver registered for it.
        Intent intent = new Intent("onConfigurationChanged");
        intent.putExtra("newConfig", newConfig);
        this.sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // getInstance may return null, and then every key gets the default handling.
        JKeyEventModule keyEventModule = JKeyEventModule.getInstance();

        if (
            keyEventModule != null &&
            keyEventModule.shouldBlockKey(keyCode)
        ) {
            // The superclass still sees a blocked key, but returning true marks the event as
            // handled, so it goes no further.
            super.onKeyDown(keyCode, event);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        JKeyEventModule keyEventModule = JKeyEventModule.getInstance();

        if (
            keyEventModule != null &&
            keyEventModule.shouldBlockKey(keyCode)
        ) {
            // Same rule as onKeyDown, applied to key releases.
            super.onKeyUp(keyCode, event);
            return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
