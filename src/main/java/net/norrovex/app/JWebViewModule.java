/*
 * Pairs each intercepted WebView request with its JS reply. JWebViewManager's client takes a
 * numbered lock before emitting its event, and JS calls onInterceptRequestCallback synchronously
 * with that number to store the reply and wake the waiting thread.
 */
package net.norrovex.app;

import android.util.Pair;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

public class JWebViewModule extends ReactContextBaseJavaModule {

    protected static final InterceptRequestLock interceptRequestLock = new InterceptRequestLock();
    protected static final String TAG = "JWebViewModule";

    /**
     * All access is synchronized on this registry, because the HashMap is used from WebView worker
     * threads and the JS thread.
     */
    protected static class InterceptRequestLock {
        private final HashMap<Integer, AtomicReference<ReadableMap>> interceptRequestLocks = new HashMap<>();
        /**
         * Identifiers start at 1 and increase by one per request.
         */
        private int nextLockIdentifier = 1;

        public synchronized Pair<Integer, AtomicReference<ReadableMap>> getNewLock() {
            int identifier = nextLockIdentifier++;

            AtomicReference<ReadableMap> newLock = new AtomicReference<>(null);
            interceptRequestLocks.put(identifier, newLock);

            return new Pair<>(identifier, newLock);
        }

        public synchronized AtomicReference<ReadableMap> getLock(Integer identifier) {
            return interceptRequestLocks.get(identifier);
        }

        public synchronized void removeLock(Integer identifier) {
            interceptRequestLocks.remove(identifier);
        }
    }

    private final ReactApplicationContext mReactContext;

    public JWebViewModule(ReactApplicationContext reactContext) {
        mReactContext = reactContext;
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public void onInterceptRequestCallback(ReadableMap data, int identifier) {
        // An unknown or already removed identifier returns null, so a late or duplicate reply is
        // ignored.
        AtomicReference<ReadableMap> lock = interceptRequestLock.getLock(identifier);
        if (lock != null) {
            // Setting and notifying under the same monitor the waiter holds makes the value
            // visible and ends its wait.
            synchronized (lock) {
                lock.set(data);
                lock.notify();
            }
        }
    }

    @Override
    public String getName() {
        return "JWebView";
    }
}
