/*
 * Lets JavaScript route the app's traffic through a proxy, with React Native's HTTP client and
 * WebView configured separately. setNetworkingProxy parses the URL into the static sProxy and sets
 * sEvictOnce. It then calls applySharedClientBuilder on the native-modules thread, which registers
 * a NetworkingModule builder callback that applies the proxy, an optional DNS resolver and a TLS
 * factory. setWebviewProxy uses androidx ProxyController when PROXY_OVERRIDE is supported;
 * otherwise it sets JVM proxy properties and calls the WebView's proxy-change receiver by
 * reflection.
 */
package net.norrovex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.ArrayMap;
import android.util.Log;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.network.NetworkingModule;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class JProxyModule extends ReactContextBaseJavaModule {

    static final String TAG = "JProxyModule";
    /**
     * Proxy for React Native networking clients, or null for a direct connection; volatile so a
     * value written in setNetworkingProxy is visible to the thread that later runs
     * applySharedClientBuilder.
     */
    static volatile Proxy sProxy;
    /**
     * One-shot flag: setNetworkingProxy sets it after each change, and the first builder callback
     * that sees it clears it and evicts the pool.
     */
    static final AtomicBoolean sEvictOnce = new AtomicBoolean(false);

    private final ReactApplicationContext reactContext;

    // The platform's default trust manager, used for React Native's networking client.
    private static X509TrustManager platformTrustManager() throws GeneralSecurityException {
        // Passing a null KeyStore makes the factory use the system CA store; the first trust
        // manager is assumed to be the X509 one.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        return (X509TrustManager) factory.getTrustManagers()[0];
    }

    static void applySharedClientBuilder() {
        // The callback captures these snapshots, not the fields, so a later change to sProxy or
        // sDns only takes effect when this method runs again.
        final Proxy p = sProxy;
        final okhttp3.Dns d = sDns;
        NetworkingModule.setCustomClientBuilder(builder -> {
            // compareAndSet lets exactly one builder invocation evict after each proxy change,
            // even when clients are built concurrently; the throwaway client shares the builder's
            // connection pool, so evictAll drops idle connections opened through the old proxy.
            if (sEvictOnce.compareAndSet(true, false)) {
                builder.build().connectionPool().evictAll();
            }
            if (p != null) {
                builder.proxy(p);
            }
            if (d != null) {
                builder.dns(d);
            }
            // A failure here is only logged; the proxy and DNS settings above still apply, with
            // OkHttp's default TLS setup.
            try {
                X509TrustManager trust = platformTrustManager();
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, new TrustManager[]{trust}, new SecureRandom());
                builder.sslSocketFactory(ctx.getSocketFactory(), trust);
                builder.hostnameVerifier(okhttp3.internal.tls.OkHostnameVerifier.INSTANCE);
            } catch (Exception e) {
                Log.e(TAG, "Failed to install SSL factory: " + e, e);
            }
        });
    }

    public JProxyModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        // Registers the callback on construction, so a proxy kept in the static fields is applied
        // from the first request.
        applySharedClientBuilder();
    }

    /**
     * Synchronous bridge call; it returns true when either branch of setWebviewProxy can run, i.e.
     * PROXY_OVERRIDE support or API 19 and above.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isSupportedSync() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE) ||
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Optional resolver for React Native networking; when null the builder keeps its default DNS.
     */
    static volatile okhttp3.Dns sDns;

    @ReactMethod
    public void setNetworkingProxy(String proxyUrl, Promise promise) {
        Log.w(TAG, "Set networking proxy: " + proxyUrl);
        if (proxyUrl != null) {
            try {
                URI u = new URI(proxyUrl);
                Proxy.Type type = "socks5".equals(u.getScheme()) ? Proxy.Type.SOCKS : Proxy.Type.HTTP;
                // A URL without host or port makes InetSocketAddress throw IllegalArgumentException.
                sProxy = new Proxy(type, new InetSocketAddress(u.getHost(), u.getPort()));
            } catch (URISyntaxException | IllegalArgumentException e) {
                Log.e(TAG, "Error while parsing proxy URL " + proxyUrl);
                promise.reject(e);
                return;
            }
        } else {
            // A null URL clears the proxy, so new clients connect directly.
            sProxy = null;
        }

        // The next client build evicts connections pooled through the previous proxy.
        sEvictOnce.set(true);

        // The promise resolves only after the new callback is registered, so JS requests sent
        // after it see the new proxy.
        reactContext.runOnNativeModulesQueueThread(() -> {
            applySharedClientBuilder();
            promise.resolve(null);
        });
    }

    @ReactMethod
    @SuppressWarnings("deprecation")
    public void setWebviewProxy(String proxyUrl, Promise promise) {
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                // A null URL removes the override; "DIRECT" forces direct connections; any other
                // string is passed unchanged as a proxy rule.
                if (proxyUrl == null) {
                    reactContext.runOnUiQueueThread(() ->
                            ProxyController.getInstance().clearProxyOverride(Runnable::run, () -> {
                                promise.resolve(null);
                            }));
                    return;
                }
                ProxyConfig.Builder builder = new ProxyConfig.Builder();
                if (proxyUrl.equals("DIRECT")) {
                    builder.addDirect();
                } else {
                    builder.addProxyRule(proxyUrl);
                }
                ProxyConfig proxyConfig = builder.build();
                reactContext.runOnUiQueueThread(() ->
                        ProxyController.getInstance().setProxyOverride(proxyConfig, Runnable::run, () -> {
                            promise.resolve(null);
                        }));
            } else {
                // Fallback for WebViews without PROXY_OVERRIDE on API 19 and above.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    if (proxyUrl == null) {
                        resetKitKatWebViewProxy();
                    } else {
                        // new URL throws MalformedURLException for a bad string, which the catch
                        // below turns into a rejection; a URL with no port gives -1 from getPort.
                        URL url = new URL(proxyUrl);
                        setKitKatWebViewProxy(url.getHost(), url.getPort());
                    }
                    promise.resolve(null);
                } else {
                    promise.reject("ProxyNotActivated", "Proxy not supported on this android version");
                }
            }
        } catch (Throwable e) {
            Log.e(TAG, "Failed setting proxy: " + e.getMessage(), e);
            promise.reject(e);
        }
    }

    /**
     * Clears the settings by passing an empty host and port 0, which setKitKatWebViewProxy writes
     * as empty property values.
     */
    private void resetKitKatWebViewProxy() throws Throwable {
        setKitKatWebViewProxy("", 0);
    }

    @SuppressWarnings("rawtypes")
    private void setKitKatWebViewProxy(String address, Integer port) throws Throwable {
        System.setProperty("http.proxyHost", address);
        // Port 0 is written as an empty string rather than "0".
        System.setProperty("http.proxyPort", port == 0 ? "" : port.toString());
        System.setProperty("https.proxyHost", address);
        System.setProperty("https.proxyPort", port == 0 ? "" : port.toString());

        Class applicationClass = Class.forName("android.app.Application");
        Field mLoadedApkField = applicationClass.getDeclaredField("mLoadedApk");
        mLoadedApkField.setAccessible(true);
        // The private field mLoadedApk is read from the application context to reach its
        // LoadedApk.
        Object loadedApk = mLoadedApkField.get(reactContext.getApplicationContext());

        Class loadedApkClass = Class.forName("android.app.LoadedApk");
        Field mReceiversField = loadedApkClass.getDeclaredField("mReceivers");
        mReceiversField.setAccessible(true);
        // mReceivers maps to inner maps whose keys are the receiver objects; if it is null, only
        // the system properties change.
        ArrayMap receivers = (ArrayMap) mReceiversField.get(loadedApk);
        if (receivers != null) {
            for (Object receiverMap : receivers.values()) {
                for (Object rec : ((ArrayMap) receiverMap).keySet()) {
                    Class clazz = rec.getClass();
                    if (clazz.getName().contains("ProxyChangeListener")) {
                        Method onReceiveMethod = clazz.getDeclaredMethod("onReceive", Context.class, Intent.class);

                        Intent intent = new Intent("android.intent.action.PROXY_CHANGE");

                        // Called directly instead of broadcasting, so only the matching receivers
                        // in this process see the change.
                        onReceiveMethod.invoke(rec, reactContext.getApplicationContext(), intent);
                    }
                }
            }
        }
    }

    /**
     * Reads the private field m of the map that System.getenv returns and casts it to a writable
     * map, then puts the pair so later getenv lookups in this process return it; the reflective
     * exceptions propagate to the caller.
     */
    @ReactMethod
    public static void updateEnv(String key, String val) throws ReflectiveOperationException {
        Map<String, String> env = System.getenv();
        Class<?> cl = env.getClass();
        Field field = cl.getDeclaredField("m");
        field.setAccessible(true);
        Map<String, String> writableEnv = (Map<String, String>) field.get(env);
        writableEnv.put(key, val);
    }

    @Override
    public String getName() {
        // Name under which JS reaches this module.
        return "JProxy";
    }

}
