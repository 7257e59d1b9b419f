package net.norrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.touch.JSResponderHandler;
import com.facebook.react.uimanager.ThemedReactContext;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import rnhost.RecordingCatalystInstance;
import testhost.JsHost;
import testhost.TestPromise;

@RunWith(RobolectricTestRunner.class)
public class JWebViewTest {
    private final JsHost host = new JsHost();
    private final JWebViewModule module = host.module("JWebView");
    private final WebView view = (WebView) new JWebViewManager().createView(7,
            new ThemedReactContext(host.context, Robolectric.buildActivity(MainActivity.class).setup().get()),
            null, null, new JSResponderHandler());
    private final WebViewClient client = shadowOf(view).getWebViewClient();

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.singletonMap("Accept", "*/*"); }
        };
    }

    /** Intercepts a request while "JS" answers it with the given map (null: no answer). */
    private WebResourceResponse intercept(JavaOnlyMap answer) {
        Thread js = new Thread(() -> {
            try {
                RecordingCatalystInstance.Call call = host.js.await(c -> c.method.equals("receiveEvent"), 2000);
                ReadableMap event = (ReadableMap) call.args.get(2);
                assertEquals(7, call.args.get(0));
                assertEquals("interceptRequest", call.args.get(1));
                assertEquals("https://site.test/a", event.getString("url"));
                assertEquals("*/*", event.getMap("headers").getString("Accept"));
                if (answer != null) module.onInterceptRequestCallback(answer, event.getInt("lockIdentifier"));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        js.start();
        return client.shouldInterceptRequest(view, request("https://site.test/a"));
    }

    @Test
    public void interceptedRequestIsAnsweredByJs() throws Exception {
        WebResourceResponse response = intercept(JavaOnlyMap.of("statusCode", 201, "statusText", "Created",
                "mimeType", "text/plain", "encoding", "utf-8", "data", "hello", "headers", JavaOnlyMap.of("X-A", "1")));
        assertEquals(201, response.getStatusCode());
        assertEquals("1", response.getResponseHeaders().get("X-A"));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        response.getData().transferTo(body);
        assertEquals("hello", body.toString("UTF-8"));
    }

    @Test
    public void minusOneOrNoAnswerMeansNoInterception() {
        assertNull(intercept(JavaOnlyMap.of("statusCode", -1)));
        long start = System.currentTimeMillis();
        assertNull(intercept(null));
        assertTrue(System.currentTimeMillis() - start >= JWebViewManager.INTERCEPT_REQUEST_RESPONSE_TIMEOUT);
    }

    @Test
    public void downloadAndFocusEventsReachJs() throws Exception {
        shadowOf(view).getDownloadListener().onDownloadStart("https://site.test/f.zip", "ua",
                "attachment; filename=\"f.zip\"", "application/zip", 42);
        ReadableMap download = (ReadableMap) host.js.await(c -> "downloadStart".equals(c.args.get(1)), 1000).args.get(2);
        assertEquals("f.zip", download.getString("filename"));
        assertEquals("42", download.getString("size"));

        ((JWebViewManager.JWebView) view).onFocusChanged(true, 2, null);
        ReadableMap focus = (ReadableMap) host.js.await(c -> "focusChanged".equals(c.args.get(1)), 1000).args.get(2);
        assertTrue(focus.getBoolean("focused"));
    }

    @Test
    public void invalidCertificatesProceedOnlyWhenAccepted() {
        boolean[] proceeded = new boolean[1];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override public void proceed() { proceeded[0] = true; }
            @Override public void cancel() { }
        };
        view.loadUrl("https://site.test/");
        @SuppressWarnings("deprecation")
        SslError error = new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("a", "b", "c", "d"), "https://other.test/x.js");

        client.onReceivedSslError(view, handler, error);
        assertFalse(proceeded[0]);
        new JWebViewManager().setAcceptInvalidCerts(view, true);
        client.onReceivedSslError(view, handler, error);
        assertTrue(proceeded[0]);
    }

    @Test
    public void blockedDpadKeysAreConsumed() {
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP);
        JKeyEventModule keys = host.module("JKeyEvent");
        assertFalse(client.shouldOverrideKeyEvent(view, up));
        keys.setBlockDpadKeys(true, new TestPromise());
        assertTrue(client.shouldOverrideKeyEvent(view, up));
    }
}
