/*
 * Exposes the process runner to JavaScript as the module "Shadow" and keeps one ShadowInstance per
 * id in a map. start replaces any instance under its id, stop removes and stops one, and all
 * instances are stopped when the module is invalidated.
 */
package net.norrovex.app;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class ShadowModule extends ReactContextBaseJavaModule {
    private final static String TAG = "ShadowModule";

    private final ReactApplicationContext reactContext;
    private final Map<Integer, ShadowInstance> instances = new HashMap<>();

    public ShadowModule(ReactApplicationContext reactContext) {
        super(reactContext);

        this.reactContext = reactContext;
    }

    @Override
    public void invalidate() {
        // Processes are stopped before the module goes away, so none outlives the React instance.
        stopAll();

        super.invalidate();
    }

    @ReactMethod
    public void start(String tag, Integer id, String config, String acl, Promise promise) {
        try {
            // A process still running under this id is stopped first, or it could never be stopped.
            stop(id);
            ShadowInstance instance = new ShadowInstance(reactContext, tag, id);
            instance.start(config, acl);

            instances.put(instance.id, instance);

            // Resolves with the id. If starting throws, the instance is not stored and the promise
            // is rejected.
            promise.resolve(instance.id);
        } catch (Throwable e) {
            Log.e(TAG, "Failed starting proxy", e);
            promise.reject(e);
        }
    }

    /**
     * Unknown ids do nothing; the entry is removed before its process is stopped.
     */
    private void stop(int id) {
        ShadowInstance instance = instances.remove(id);

        if (instance != null) {
            instance.stop();
        }
    }

    public void stopAll() {
        // Iterate over a copy, stop() removes entries from the map
        for (int id : instances.keySet().toArray(new Integer[instances.size()])) {
            stop(id);
        }
    }

    /**
     * A null id fails when unboxed, which rejects the promise.
     */
    @ReactMethod
    public void stop(Integer id, Promise promise) {
        try {
            stop(id);
            promise.resolve(null);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void stopAll(Promise promise) {
        // Each stop is guarded on its own, so one failure does not leave the rest running, and the
        // promise always resolves.
        for (int id : instances.keySet().toArray(new Integer[instances.size()])) {
            try {
                stop(id);
            } catch (Throwable e) {
                Log.e(TAG, "Failed stopping ID " + id + ": " + e.toString());
            }
        }

        promise.resolve(null);
    }

    /**
     * Synchronous for JavaScript; returns the constant 1.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public Integer getSsVersion() {
        return 1;
    }

    @Override
    public String getName() {
        return "Shadow";
    }
}
