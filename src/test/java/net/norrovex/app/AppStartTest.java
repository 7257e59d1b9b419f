package net.norrovex.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The README's start command: MainApplication starts MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void mainApplicationStartsMainActivity() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertSame(app, activity.getApplication());
        assertTrue(activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        List<String> viewManagers = app.getReactNativeHost().getReactInstanceManager()
                .getOrCreateViewManagers(new ReactApplicationContext(app)).stream()
                .map(ViewManager::getName).collect(Collectors.toList());
        assertTrue(viewManagers.toString(), viewManagers.containsAll(List.of("RCTView", "RNCWebView", "JWebView")));
        System.out.println("Started " + app.getClass().getSimpleName() + " and "
                + activity.getClass().getSimpleName() + " (" + activity.getMainComponentName() + "), resumed");
    }
}
