// Host stand-in: SoLoader loads React Native's native libraries, which cannot load on a desktop
// JVM. This copy, ahead of the real one on the test class path, loads nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {}

    public static void init(Context context, int flags) {}

    public static boolean loadLibrary(String shortName) {
        return true;
    }

    public static boolean loadLibrary(String shortName, int loadFlags) {
        return true;
    }

    public static boolean isInitialized() {
        return true;
    }
}
