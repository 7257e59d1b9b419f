/*
 * Lets JavaScript swap the DNS resolver that JProxyModule uses. It writes a DNS-over-HTTPS
 * resolver, or null, into JProxyModule's static sDns. It then sets sEvictOnce and calls
 * applySharedClientBuilder, on both the set path and the reset path.
 */
package net.norrovex.app;

import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Arrays;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.dnsoverhttps.DnsOverHttps;

public class JDNSModule extends ReactContextBaseJavaModule {
    static final String TAG = "JDNSModule";
    private final ReactApplicationContext reactContext;
    /**
     * A separate client that carries the DoH queries themselves, limited to HTTP/2 and HTTP/1.1.
     */
    private final OkHttpClient bootstrapClient = new OkHttpClient.Builder()
        .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
        .build();

    public JDNSModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "JDNS";
    }

    @ReactMethod
    public void setDNSServer(String url, Promise promise) {
        try {
            if (url == null) {
                Log.i(TAG, "Resetting DNS server");
                JProxyModule.sDns = null;
            } else {
                Log.i(TAG, "Setting DNS server to " + url);
                // A malformed URL throws here and ends in the catch, so the promise is rejected
                // and sDns keeps its earlier value.
                HttpUrl httpUrl = HttpUrl.get(url);

                // This resolves public addresses only, IPv6 included.
                DnsOverHttps doh =
                    new DnsOverHttps.Builder()
                        .client(bootstrapClient)
                        .url(httpUrl)
                        .includeIPv6(true)
                        .resolvePrivateAddresses(false)
                        .resolvePublicAddresses(true)
                        .build();

                JProxyModule.sDns = doh;
            }

            // The flag is set before the rebuild, so applySharedClientBuilder runs with it already
            // true.
            JProxyModule.sEvictOnce.set(true);
            JProxyModule.applySharedClientBuilder();

            promise.resolve(null);
        } catch (Throwable t) {
            Log.e(TAG, "Error setting DNS server: " + t, t);
            promise.reject(t);
        }
    }
}
