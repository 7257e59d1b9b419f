/*
 * Exposes two promise-based methods to React Native. One reports the SHA-256 fingerprints of the
 * app's signing certificates as lowercase hex. The other reports whether two app-store packages
 * are installed and enabled.
 */
package net.norrovex.app;

import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppSignatureModule extends ReactContextBaseJavaModule {
    AppSignatureModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void getAppSignature(Promise promise) {
        ReactApplicationContext currentContext = getReactApplicationContext();
        try {
            // GET_SIGNATURES returns every signing certificate. A missing package rejects with
            // "NameNotFound".
            Signature[] signatures = currentContext.getPackageManager()
                    .getPackageInfo(currentContext.getPackageName(), PackageManager.GET_SIGNATURES)
                    .signatures;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The result is built as a comma joined list that starts with a comma, so one
            // certificate gives ",<64 hex chars>" and an empty array gives "".
            String result = "";
            for (Signature signature : signatures) {
                digest.update(signature.toByteArray());
                // digest() finishes the hash and resets the MessageDigest, so each entry covers
                // only its own certificate and not the ones before it.
                result += "," + bytesToHex(digest.digest());
            }
            promise.resolve(result);
        } catch (PackageManager.NameNotFoundException e) {
            promise.reject("NameNotFound", e);
        } catch (NoSuchAlgorithmException e) {
            promise.reject("NoSuchAlgorithm", e);
        }
    }

    @ReactMethod
    public void getInstalledStores(Promise promise) {
        PackageManager pm = getReactApplicationContext().getPackageManager();
        WritableMap stores = Arguments.createMap();
        // Each flag is true only if the package is installed and its application is enabled.
        stores.putBoolean("playStore", isUsable(pm, "com.android.vending"));
        stores.putBoolean("amazonStore", isUsable(pm, "com.amazon.venezia"));
        promise.resolve(stores);
    }

    private static boolean isUsable(PackageManager pm, String packageName) {
        try {
            return pm.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed counts as unusable, not as an error.
            return false;
        }
    }

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF undoes sign extension. Without it, byte -1 would shift to a
            // negative index instead of 15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            // Each byte becomes two characters, high nibble first. For example, 0x0A gives "0a"
            // and 0xFF gives "ff".
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    @Override
    public String getName() {
        return "AppSignatureModule";
    }
}
