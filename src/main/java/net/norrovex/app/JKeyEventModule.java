/*
 * Lets JavaScript turn on the blocking of D-pad direction keys, which native code checks through
 * shouldBlockKey.
 */
package net.norrovex.app;

import android.view.KeyEvent;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class JKeyEventModule extends ReactContextBaseJavaModule {
    private final ReactContext reactContext;
    /**
     * Holds the most recently constructed instance. It stays null until the module is created.
     */
    private static JKeyEventModule instance;
    private boolean blockDpadKeys = false;

    public static JKeyEventModule getInstance() {
        return instance;
    }

    JKeyEventModule(ReactContext context) {
        instance = this;
        reactContext = context;
    }

    /**
     * Returns true only while blocking is on and the key is one of the eight direction codes. For
     * example, KEYCODE_DPAD_CENTER is never blocked.
     */
    public boolean shouldBlockKey(int keyCode) {
        if (!blockDpadKeys) {
            return false;
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_UP_LEFT:
            case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
            case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
            case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
                return true;
            default:
                return false;
        }
    }

    @ReactMethod
    public void setBlockDpadKeys(boolean block, Promise promise) {
        // The flag lives on the instance, so it applies only to the object that getInstance
        // returns.
        this.blockDpadKeys = block;
        promise.resolve(null);
    }

    @Override
    public String getName() {
        return "JKeyEvent";
    }
}
