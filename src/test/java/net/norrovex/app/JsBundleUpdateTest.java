package net.norrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import testhost.JsHost;
import testhost.TestPromise;

@RunWith(RobolectricTestRunner.class)
public class JsBundleUpdateTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final JsBundleUpdateModule module = new JsHost().module("JsBundleUpdateModule");

    private Object call(java.util.function.Consumer<TestPromise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        return promise.await(1000);
    }

    private String bundlePath(String name) {
        return app.getApplicationInfo().dataDir + "/files/bundles/" + name + "/index.android.bundle";
    }

    @Test
    public void newBundleIsUsedUntilALaunchNeverMarksItWorking() {
        assertNull(JsBundleUpdateModule.getJSBundleFile(app));
        assertEquals("1.7.2", module.getBinaryVersion());
        call(p -> module.setNewBundle("b1", p));
        assertEquals("b1", call(module::getCurrent));

        // First launch of b1, which marks itself working: it stays.
        assertEquals(bundlePath("b1"), JsBundleUpdateModule.getJSBundleFile(app));
        call(module::markCurrentWorking);
        assertEquals(bundlePath("b1"), JsBundleUpdateModule.getJSBundleFile(app));
        assertEquals(bundlePath("b1"), JsBundleUpdateModule.getJSBundleFile(app));

        // b2 is launched twice without marking itself working: the app falls back to b1.
        call(p -> module.setNewBundle("b2", p));
        assertEquals(bundlePath("b2"), JsBundleUpdateModule.getJSBundleFile(app));
        assertNull(call(module::getCurrentFailed));
        assertEquals(bundlePath("b1"), JsBundleUpdateModule.getJSBundleFile(app));
        assertEquals("b2", call(module::getCurrentFailed));
        assertEquals("b1", call(module::getCurrent));

        // A bundle set after a failed one keeps the last working bundle as the old one.
        call(p -> module.setNewBundle("b3", p));
        JsBundleUpdateModule.getJSBundleFile(app);
        assertEquals(bundlePath("b1"), JsBundleUpdateModule.getJSBundleFile(app));
    }

    @Test
    public void settingTheCurrentBundleAgainIsRejected() {
        call(p -> module.setNewBundle("b1", p));
        TestPromise promise = new TestPromise();
        module.setNewBundle("b1", promise);
        promise.awaitRejected(1000);
    }

    @Test
    public void reloadRecreatesTheCurrentActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity first = controller.get();
        JsHost host = new JsHost();
        host.context.onHostResume(first);
        JsBundleUpdateModule reloading = host.module("JsBundleUpdateModule");

        // With the packaged bundle, reloadApp falls back to recreating the activity.
        TestPromise promise = new TestPromise();
        reloading.reloadApp(promise);
        promise.await(2000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(first, controller.get());
    }
}
