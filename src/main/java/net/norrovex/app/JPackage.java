/*
 * Registers the app's native pieces with React Native: one view manager and eight native modules,
 * each built with the same application context.
 */
package net.norrovex.app;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JPackage implements ReactPackage {
    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // A fixed-size list holding only the web view manager.
        return Arrays.<ViewManager>asList(
            new JWebViewManager()
        );
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list and new module objects are built on each call. JKeyEventModule's constructor
        // points its static instance at the newest one.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new ShadowModule(reactContext));
        modules.add(new JProxyModule(reactContext));
        modules.add(new JDNSModule(reactContext));
        modules.add(new AppSignatureModule(reactContext));
        modules.add(new JWebViewModule(reactContext));
        modules.add(new JKeyEventModule(reactContext));
        modules.add(new JGoogleCastModule(reactContext));
        modules.add(new JsBundleUpdateModule(reactContext));
        return modules;
    }
}
