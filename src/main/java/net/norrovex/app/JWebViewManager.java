/*
 * Extends react-native-webview's manager into a "JWebView" component whose webviews can accept
 * invalid TLS certificates, report focus changes and downloads to JS, drop keys blocked by
 * JKeyEventModule, and let JS answer resource requests. For each request not already handled by
 * the base client, shouldInterceptRequest takes a numbered lock from JWebViewModule and emits an
 * interceptRequest event. It then blocks the calling WebView thread until
 * JWebViewModule.onInterceptRequestCallback stores the JS reply and notifies, or a 2500 ms timeout
 * passes. The reply becomes a WebResourceResponse; returning null lets the WebView load the
 * request itself.
 */
package net.norrovex.app;

import android.graphics.Rect;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.reactnativecommunity.webview.RNCWebViewManager;

import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@ReactModule(name = JWebViewManager.REACT_CLASS)
public class JWebViewManager extends RNCWebViewManager {
    protected static final String REACT_CLASS = "JWebView";
    protected static final String TAG = "JWebViewManager";
    /**
     * Milliseconds; bounds both the time to enter the lock's monitor and the wait for the JS
     * reply.
     */
    protected static final int INTERCEPT_REQUEST_RESPONSE_TIMEOUT = 2500;

    protected static class JWebView extends RNCWebView {
        private final ThemedReactContext reactContext;
        /**
         * Set through the acceptInvalidCerts prop; false by default, so certificate errors follow
         * the base client's handling.
         */
        private boolean acceptInvalidCerts = false;

        public JWebView(ThemedReactContext reactContext) {
            super(reactContext);
            this.reactContext = reactContext;
        }

        public void setAcceptInvalidCerts(boolean acceptInvalidCerts) {
            this.acceptInvalidCerts = acceptInvalidCerts;
        }

        public boolean getAcceptInvalidCerts() {
            return acceptInvalidCerts;
        }

        // Reports focus changes of the webview to JS.
        @Override
        protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
            WritableMap event = Arguments.createMap();
            event.putBoolean("focused", focused);
            event.putInt("direction", direction);
            // The event is sent before the base implementation runs, using this view's id as the
            // target.
            reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                    getId(),
                    "focusChanged",
                    event);
            super.onFocusChanged(focused, direction, previouslyFocusedRect);
        }
    }

    protected static class JWebViewClient extends RNCWebViewClient {
        // Invalid (e.g. self-signed) certificates are only accepted when the webview allows them.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            if (view instanceof JWebView && ((JWebView) view).getAcceptInvalidCerts()) {
                // proceed continues loading despite the certificate error.
                handler.proceed();
            } else {
                super.onReceivedSslError(view, handler, error);
            }
        }

        @Override
        public boolean shouldOverrideKeyEvent(WebView webView, KeyEvent event) {
            // Keys blocked by JKeyEventModule are consumed here instead of reaching the page.
            if (JKeyEventModule.getInstance().shouldBlockKey(event.getKeyCode())) {
                return true;
            }

            return super.shouldOverrideKeyEvent(webView, event);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest request) {
            // A response from the base client wins; JS is asked only when it returns null.
            WebResourceResponse response = super.shouldInterceptRequest(webView, request);

            if (response != null) {
                return response;
            }

            WritableMap map = Arguments.createMap();
            map.putString("method", request.getMethod());
            map.putString("url", request.getUrl().toString());
            map.putBoolean("isForMainFrame", request.isForMainFrame());
            // isRedirect exists only on API 24+, so older devices send null and JS must handle a
            // missing value.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                map.putBoolean("isRedirect", request.isRedirect());
            } else {
                map.putNull("isRedirect");
            }

            WritableMap headers = Arguments.createMap();
            for (Map.Entry<String, String> header : request.getRequestHeaders().entrySet()) {
                headers.putString(header.getKey(), header.getValue());
            }

            map.putMap("headers", headers);

            // The lock is registered before the event goes out, so even a very fast JS reply finds
            // it.
            Pair<Integer, AtomicReference<ReadableMap>> newLock = JWebViewModule.interceptRequestLock.getNewLock();

            try {
                map.putInt("lockIdentifier", newLock.first);

                ReactContext reactContext = (ReactContext) webView.getContext();
                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        webView.getId(),
                        "interceptRequest",
                        map);

                long startTime = SystemClock.elapsedRealtime();
                synchronized (newLock.second) {
                    // Covers the delay in entering the monitor: if it is acquired, say, 3000 ms
                    // after startTime, 3000 > 2500 and the request falls back to null without
                    // waiting.
                    if (SystemClock.elapsedRealtime() - startTime > INTERCEPT_REQUEST_RESPONSE_TIMEOUT) {
                        Log.w(TAG, "Did not receive response to interceptRequest in time, id=" + newLock.first);
                        JWebViewModule.interceptRequestLock.removeLock(newLock.first);
                        return null;
                    }

                    // JS may have answered already, before this thread took the lock.
                    if (newLock.second.get() == null) {
                        // wait releases the monitor so onInterceptRequestCallback can set the
                        // value and notify; it returns on notify or after 2500 ms.
                        newLock.second.wait(INTERCEPT_REQUEST_RESPONSE_TIMEOUT);
                    }
                }
            } catch (InterruptedException e) {
                Log.e(TAG, "interceptRequest was interrupted while waiting for result.", e);
                return null;
            } finally {
                // Removing the entry on every path means a reply that arrives later finds no lock
                // and is dropped.
                JWebViewModule.interceptRequestLock.removeLock(newLock.first);
            }

            // The reference is still held locally, so the value can be read after the entry has
            // been removed.
            ReadableMap data = newLock.second.get();
            if (data != null) {
                try {
                    // A statusCode of -1 declines the request; any other code builds a full
                    // response with status text and headers; with no statusCode, the
                    // three-argument constructor is used and no status or headers are set.
                    if (!data.isNull("statusCode")) {
                        if (data.getInt("statusCode") == -1) {
                            return null;
                        } else {
                            Map<String, String> responseHeaders = null;
                            ReadableMap headersMap = data.getMap("headers");
                            if (headersMap != null) {
                                responseHeaders = new HashMap<>();
                                for (Map.Entry<String, Object> entry : headersMap.toHashMap().entrySet()) {
                                    // toHashMap yields numbers as Double, so a header value given
                                    // as 12 is sent as "12.0".
                                    responseHeaders.put(entry.getKey(), String.valueOf(entry.getValue()));
                                }
                            }
                            // getBytes() encodes the body with the platform default charset (UTF-8
                            // on Android); null data gives a null stream.
                            return new WebResourceResponse(data.getString("mimeType"), data.getString("encoding"), data.getInt("statusCode"), data.getString("statusText"), responseHeaders, data.getString("data") != null ? new ByteArrayInputStream(data.getString("data").getBytes()) : null);
                        }
                    } else {
                        return new WebResourceResponse(data.getString("mimeType"), data.getString("encoding"), data.getString("data") != null ? new ByteArrayInputStream(data.getString("data").getBytes()) : null);
                    }
                } catch (Throwable e) {
                    Log.e(TAG, "interceptRequest ERROR DATA=" + data + ", ERROR=" + e);
                    // The error is logged with the reply data, then rethrown to the WebView.
                    throw e;
                }
            }

            // Reached when JS did not reply in time, so the WebView loads the request normally.
            return null;
        }
    }

    @Override
    protected RNCWebView createRNCWebViewInstance(ThemedReactContext reactContext) {
        // Makes every view a JWebView, which the instanceof checks in JWebViewClient and the prop
        // setter depend on.
        return new JWebView(reactContext);
    }

    @Override
    protected WebView createViewInstance(ThemedReactContext reactContext) {
        RNCWebView webView = (RNCWebView) super.createViewInstance(reactContext);
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {

                // Called before the URL is validated, so a URL that later aborts is still marked.
                webView.setIgnoreErrFailedForThisURL(url);

                try {
                    // An unparseable URL aborts without sending a downloadStart event.
                    Uri.parse(url);
                } catch (IllegalArgumentException e) {
                    Log.w(TAG, "Unsupported URI, aborting download", e);
                    return;
                }

                WritableMap event = Arguments.createMap();
                event.putString("url", url);

                event.putString("mimetype", mimetype);
                // The file name is derived from the URL, the Content-Disposition header and the
                // MIME type.
                String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                event.putString("filename", filename);
                // Sent as a string because WritableMap has no long setter and putInt could
                // truncate large sizes.
                event.putString("size", Long.toString(contentLength));

                String cookie = null;
                try {
                    URL receivedUrl = new URL(url);
                    String cookieUrl = receivedUrl.getProtocol() + "://" + receivedUrl.getHost();
                    cookie = CookieManager.getInstance().getCookie(cookieUrl);
                } catch (MalformedURLException e) {
                    Log.w(TAG, "Error getting cookie for DownloadManager", e);
                }

                // Null when the URL is malformed or no cookie is stored.
                event.putString("cookie", cookie);

                reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(
                        webView.getId(),
                        "downloadStart",
                        event);
            }
        });

        return webView;
    }

    @ReactProp(name = "acceptInvalidCerts")
    public void setAcceptInvalidCerts(WebView view, boolean acceptInvalidCerts) {
        // Views that are not JWebView ignore the prop.
        if (view instanceof JWebView) {
            ((JWebView) view).setAcceptInvalidCerts(acceptInvalidCerts);
        }
    }

    @Override
    protected void addEventEmitters(ThemedReactContext reactContext, WebView webView) {
        // Installs only JWebViewClient without calling super, so SSL errors, key events and
        // interception all go through this client.
        webView.setWebViewClient(new JWebViewClient());
    }

    @Override
    public Map getExportedCustomDirectEventTypeConstants() {
        // Each event name must match the one given to receiveEvent; registrationName is the JS
        // prop that receives it.
        Map map = super.getExportedCustomDirectEventTypeConstants();

        map.put("interceptRequest", MapBuilder.of("registrationName", "onInterceptRequest"));
        map.put("downloadStart", MapBuilder.of("registrationName", "onDownloadStart"));
        map.put("focusChanged", MapBuilder.of("registrationName", "onFocusChanged"));

        return map;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
