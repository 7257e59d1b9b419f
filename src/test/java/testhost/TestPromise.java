/*
 * Records how a React Native or Expo module settled a promise so that a test can wait for it.
 * await and awaitRejected both poll through JsHost.until, which keeps the main looper running in
 * the meantime, and then check which way the promise went.
 */
package testhost;

import com.facebook.react.bridge.WritableMap;

/** What JS receives from a React Native or Expo promise. */
public final class TestPromise implements com.facebook.react.bridge.Promise, expo.modules.kotlin.Promise {
    /**
     * Set last in both resolve and reject, so once a waiter sees it true, the value or rejection
     * fields are already written.
     */
    private volatile boolean settled;
    public volatile Object value;
    public volatile String code;
    public volatile String message;
    public volatile Throwable error;

    /** Waits for the promise to settle and returns its value; fails if it was rejected. */
    public Object await(long timeoutMs) {
        awaitSettled(timeoutMs);
        // A rejection is recognised by having a code or a throwable.
        if (code != null || error != null) throw new AssertionError("Rejected " + code + ": " + message, error);
        return value;
    }

    /** Waits for the promise to be rejected and returns its code. */
    public String awaitRejected(long timeoutMs) {
        awaitSettled(timeoutMs);
        if (code == null && error == null) throw new AssertionError("Resolved with " + value);
        // Null when the rejection carried only a throwable.
        return code;
    }

    public void awaitSettled(long timeoutMs) {
        JsHost.until(() -> settled, timeoutMs);
    }

    @Override
    public void resolve(Object value) {
        this.value = value;
        settled = true;
    }

    @Override
    public void reject(String code, String message, Throwable throwable) {
        this.code = code;
        // When no message is given, the throwable's message is used instead.
        this.message = message != null ? message : throwable != null ? throwable.getMessage() : null;
        this.error = throwable;
        settled = true;
    }

    @Override public void reject(String code, String message) { reject(code, message, (Throwable) null); }
    @Override public void reject(String code, Throwable throwable) { reject(code, null, throwable); }
    @Override public void reject(Throwable throwable) { reject(null, null, throwable); }
    /**
     * The userInfo map is dropped by every overload that takes one.
     */
    @Override public void reject(Throwable throwable, WritableMap userInfo) { reject(null, null, throwable); }
    @Override public void reject(String code, WritableMap userInfo) { reject(code, null, (Throwable) null); }
    @Override public void reject(String code, Throwable throwable, WritableMap userInfo) { reject(code, null, throwable); }
    @Override public void reject(String code, String message, WritableMap userInfo) { reject(code, message, (Throwable) null); }
    @Override public void reject(String code, String message, Throwable throwable, WritableMap userInfo) { reject(code, message, throwable); }
    @Override public void reject(String message) { reject(null, message, (Throwable) null); }
}
