/*
 * Builds a React application context on Robolectric's application and joins it to a
 * RecordingCatalystInstance, so that calls native modules make on JS modules are recorded. It
 * finds modules by name among those JPackage creates, and it drives the main looper while tests
 * wait.
 */
package testhost;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.norrovex.app.JPackage;

import org.robolectric.RuntimeEnvironment;

import rnhost.RecordingCatalystInstance;

/** A ReactApplicationContext joined to the recording JS side, and JPackage's modules on it. */
public final class JsHost {
    public final RecordingCatalystInstance js = new RecordingCatalystInstance();
    public final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    public JsHost() {
        context.initializeWithInstance(js);
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // A fresh JPackage and module set is built on every call, so two calls for one name give
        // distinct module objects.
        for (NativeModule module : new JPackage().createNativeModules(context)) {
            if (module.getName().equals(name)) return (T) module;
        }
        throw new AssertionError("JPackage has no module " + name);
    }

    /** Runs the main looper, its clock following real time, until the condition holds. */
    public static void until(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out after " + timeoutMs + " ms");
            // Advances the main looper's clock by 10 ms and runs what is due. The sleep beside it
            // keeps that clock close to real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
