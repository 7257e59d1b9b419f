/*
 * Chooses which JavaScript bundle file the app loads, and lets JavaScript install, confirm and
 * reload bundles. All state lives in the "bundleSettings" preferences: binaryVersion, current, old
 * and retry. setNewBundle makes a bundle current with retry 0, each launch through
 * getJSBundleFile(ctx) adds one to retry, and markCurrentWorking sets it to SUCCESSFUL_RETRY. Once
 * retry exceeds MAX_RETRIES, current counts as failed and old is served instead. reloadApp puts
 * the chosen file into the running React instance manager, and recreates the activity when that
 * fails.
 */
package net.norrovex.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.JSBundleLoader;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;

import java.lang.reflect.Field;

public class JsBundleUpdateModule extends ReactContextBaseJavaModule {
    /**
     * After setNewBundle retry is 0; the first launch raises it to 1 and still loads the new
     * bundle. If markCurrentWorking is not called, the next launch raises it to 2, which exceeds 1
     * and switches to old.
     */
    private static final int MAX_RETRIES = 1;
    private static final int SUCCESSFUL_RETRY = -1;

    private static final String TAG = "JsBundleUpdate";
    private static final String DEFAULT_BUNDLE = "default";

    private final ReactApplicationContext reactContext;

    JsBundleUpdateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    /**
     * Failure comes from the counter alone: -1, 0 and 1 are not failed, 2 and above are. Launches
     * keep incrementing, so a failed bundle stays failed until setNewBundle or markCurrentWorking
     * resets retry.
     */
    private static boolean isCurrentFailed(int retryCount) {
        return retryCount > MAX_RETRIES;
    }

    /**
     * Counts the call as a launch; reloadApp uses the two-argument form with false, so a reload
     * does not use up an attempt.
     */
    public static String getJSBundleFile(Context ctx) {
        return getJSBundleFile(ctx, true);
    }

    /**
     * Returns the absolute path of the bundle to load, or null when the chosen bundle is the
     * default one.
     */
    public static String getJSBundleFile(Context ctx, boolean incrementCounter) {
        SharedPreferences prefs = ctx.getSharedPreferences("bundleSettings", Context.MODE_PRIVATE);
        String binaryVersion = prefs.getString("binaryVersion", "");
        String current = prefs.getString("current", DEFAULT_BUNDLE);
        String old = prefs.getString("old", DEFAULT_BUNDLE);
        int retry = prefs.getInt("retry", SUCCESSFUL_RETRY);

        // Reset settings when a new binary is used
        if (!binaryVersion.equals("1.7.2")) {
            Log.i(TAG, "Binary version changed, resetting settings");

            // A stored binaryVersion that differs from this build's constant, including the empty
            // default on first run, sends current and old back to the default, so no downloaded
            // bundle survives a change of build.
            binaryVersion = "1.7.2";
            current = DEFAULT_BUNDLE;
            old = DEFAULT_BUNDLE;
            retry = SUCCESSFUL_RETRY;

            SharedPreferences.Editor editor = prefs.edit();

            editor.putString("binaryVersion", binaryVersion);
            editor.putString("current", current);
            editor.putString("old", old);
            editor.putInt("retry", retry);

            editor.commit();
        }

        // Increment retry counter
        if (incrementCounter && retry != SUCCESSFUL_RETRY) {
            SharedPreferences.Editor editor = prefs.edit();
            // Committed before the bundle is returned, so a bundle that crashes the app during
            // this launch has still used up its attempt.
            editor.putInt("retry", ++retry);
            editor.commit();
        }

        Log.v(TAG, "binaryVersion=" + binaryVersion);
        Log.v(TAG, "current=" + current);
        Log.v(TAG, "currentFailed=" + isCurrentFailed(retry));
        Log.v(TAG, "old=" + old);
        Log.v(TAG, "retry=" + retry);

        // Only this choice falls back to old; current stays stored, and getCurrentFailed reports
        // it.
        if (isCurrentFailed(retry)) current = old;

        String file;

        // Example: current "abc" gives dataDir + "/files/bundles/abc/index.android.bundle", while
        // "default" gives null.
        if (current.equals(DEFAULT_BUNDLE)) {
            file = null;
        } else {
            file =
                    ctx.getApplicationInfo().dataDir +
                    "/files/bundles/" +
                    current +
                    "/index.android.bundle";
        }

        Log.v(TAG, "using=" + file);
        return file;
    }

    /**
     * Resolves with the name getJSBundleFile would pick, without touching the counter.
     */
    @ReactMethod
    public void getCurrent(Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences(
                "bundleSettings",
                Context.MODE_PRIVATE
            );

            String current = prefs.getString("current", DEFAULT_BUNDLE);
            String old = prefs.getString("old", DEFAULT_BUNDLE);
            int retry = prefs.getInt("retry", SUCCESSFUL_RETRY);

            promise.resolve(isCurrentFailed(retry) ? old : current);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    /**
     * Resolves with the current bundle's name only while it counts as failed, and otherwise with
     * null.
     */
    @ReactMethod
    public void getCurrentFailed(Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences(
                "bundleSettings",
                Context.MODE_PRIVATE
            );

            String current = prefs.getString("current", DEFAULT_BUNDLE);
            int retry = prefs.getInt("retry", SUCCESSFUL_RETRY);
            String result;

            if (isCurrentFailed(retry)) {
                result = current;
            } else {
                result = null;
            }

            promise.resolve(result);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void markCurrentWorking(Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences(
                "bundleSettings",
                Context.MODE_PRIVATE
            );
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("retry", SUCCESSFUL_RETRY);
            editor.commit();

            promise.resolve(null);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    /**
     * Rejects when newBundle equals the stored current; otherwise makes it current with retry 0.
     */
    @ReactMethod
    public void setNewBundle(String newBundle, Promise promise) {
        try {
            SharedPreferences prefs = reactContext.getSharedPreferences(
                "bundleSettings",
                Context.MODE_PRIVATE
            );

            String current = prefs.getString("current", DEFAULT_BUNDLE);
            int retry = prefs.getInt("retry", SUCCESSFUL_RETRY);

            if (current.equals(newBundle)) {
                throw new Exception("The current and new bundle are the same");
            }

            SharedPreferences.Editor editor = prefs.edit();

            // While current has failed, old is left unchanged, so a failed bundle never becomes
            // the fallback.
            if (!isCurrentFailed(retry)) {
                editor.putString("old", current);
            }

            editor.putString("current", newBundle);
            editor.putInt("retry", 0);

            editor.commit();
            promise.resolve(null);
        } catch (Throwable e) {
            promise.reject(e);
        }
    }

    private void recreateLegacy() {
        Activity currentActivity = getCurrentActivity();
        currentActivity.runOnUiThread(() -> currentActivity.recreate());
    }

    @ReactMethod
    public void reloadApp(Promise promise) {
        UiThreadUtil.runOnUiThread(() -> {
            try {
                // Passing false means the reload is not counted as a launch. A null result means
                // the default bundle, which this path cannot load, so it throws into the catch
                // below and the activity is recreated instead.
                String bundleLocation = getJSBundleFile(reactContext, false);
                if (bundleLocation == null) {
                    throw new Exception(
                        "Can not reload the app with the default bundle"
                    );
                }
                final ReactInstanceManager instanceManager = ((ReactApplication) getCurrentActivity().getApplication())
                    .getReactNativeHost()
                    .getReactInstanceManager();
                try {
                    // Swaps the instance manager's private bundle loader by reflection, so the
                    // next context is built from the chosen file; if that field is absent, the
                    // catch sets the private file path field instead.
                    final JSBundleLoader bundleLoader = JSBundleLoader.createFileLoader(bundleLocation);
                    // mBundleLoader is the member variable
                    final Field f = instanceManager.getClass().getDeclaredField("mBundleLoader");
                    f.setAccessible(true);
                    f.set(instanceManager, bundleLoader);
                }
                catch (Throwable e) {
                    final Field f = instanceManager.getClass().getDeclaredField("mJSBundleFile");
                    f.setAccessible(true);
                    f.set(instanceManager, bundleLocation);
                }
                // Posted to the main looper, so the context is rebuilt after this UI-thread task
                // ends. The promise is resolved before the rebuild runs.
                new Handler(Looper.getMainLooper()).post(() ->
                    {
                        try {
                            instanceManager.recreateReactContextInBackground();
                        } catch (Throwable e) {
                            Log.e(TAG, "Failed using recreating react context, falling back to legacy method", e);
                            recreateLegacy();
                        }
                    }
                );
                promise.resolve(null);
            } catch (Throwable e) {
                // Resolves if the activity can be recreated, and rejects only when that also
                // throws.
                Log.e(TAG, "Failed restarting app, falling back to legacy method", e);
                try {
                    recreateLegacy();
                    promise.resolve(null);
                } catch (Throwable e1) {
                    promise.reject(e1);
                }
            }
        });
    }

    /**
     * Synchronous for JavaScript; returns the same constant that getJSBundleFile stores as
     * binaryVersion.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getBinaryVersion() {
        return "1.7.2";
    }

    @Override
    public String getName() {
        return "JsBundleUpdateModule";
    }
}
