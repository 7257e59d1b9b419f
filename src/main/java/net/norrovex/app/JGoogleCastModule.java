/*
 * Reports to JavaScript whether Cast is supported, through a static flag that native code sets
 * with setIsSupported.
 */
package net.norrovex.app;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class JGoogleCastModule extends ReactContextBaseJavaModule {
    /**
     * Static, so it is shared across module instances. It defaults to true until something sets
     * it.
     */
    private static boolean isSupportedValue = true;

    public static void setIsSupported(boolean supported) {
        isSupportedValue = supported;
    }

    public JGoogleCastModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    /**
     * Synchronous, so JavaScript gets the boolean straight back instead of through a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupported() {
        return isSupportedValue;
    }

    @Override
    public String getName() {
        return "JGoogleCast";
    }
}
