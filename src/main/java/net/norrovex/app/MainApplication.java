package net.norrovex.app;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.reactnativecommunity.webview.RNCWebViewPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The application: its ReactNativeHost serves React Native's and react-native-webview's packages
 * and JPackage and loads the JS bundle that JsBundleUpdateModule picks, and the push notification
 * scheduler starts with the app.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // React Native's own package and each native npm dependency's, as autolinking lists them.
            return Arrays.asList(new MainReactPackage(), new RNCWebViewPackage(), new JPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected String getJSBundleFile() {
            // Each start counts as one launch of the current bundle.
            return JsBundleUpdateModule.getJSBundleFile(MainApplication.this);
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PushNotificationTaskService.ensureScheduler(this);
    }
}
