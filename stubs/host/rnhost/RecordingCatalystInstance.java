// Host stand-in for React Native's JS side: its JS engine cannot load on a desktop JVM. This
// CatalystInstance, handed to ReactApplicationContext.initializeWithInstance, runs RN's real
// native-module, JS and UI queue threads and records every call that native code makes on a JS
// module (RCTDeviceEventEmitter.emit, RCTEventEmitter.receiveEvent, AppRegistry.startHeadlessTask).
package rnhost;

import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.JSIModule;
import com.facebook.react.bridge.JSIModuleSpec;
import com.facebook.react.bridge.JSIModuleType;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeArrayInterface;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.NativeModuleRegistry;
import com.facebook.react.bridge.NotThreadSafeBridgeIdleDebugListener;
import com.facebook.react.bridge.RuntimeExecutor;
import com.facebook.react.bridge.RuntimeScheduler;
import com.facebook.react.bridge.queue.ReactQueueConfiguration;
import com.facebook.react.bridge.queue.ReactQueueConfigurationImpl;
import com.facebook.react.bridge.queue.ReactQueueConfigurationSpec;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

public class RecordingCatalystInstance implements CatalystInstance {
    /** One call on a JS module: module name, method name and arguments. */
    public static final class Call {
        public final String module;
        public final String method;
        public final List<Object> args;

        Call(String module, String method, Object[] args) {
            this.module = module;
            this.method = method;
            this.args = args == null ? Collections.emptyList() : Arrays.asList(args);
        }

        @Override
        public String toString() {
            return module + "." + method + args;
        }
    }

    private final List<Call> calls = new ArrayList<>();
    private final List<Exception> queueErrors = Collections.synchronizedList(new ArrayList<>());
    private final ReactQueueConfiguration queues = ReactQueueConfigurationImpl.create(
            ReactQueueConfigurationSpec.createDefault(), queueErrors::add);
    private boolean destroyed;

    public synchronized List<Call> calls() {
        return new ArrayList<>(calls);
    }

    public List<Exception> queueErrors() {
        return queueErrors;
    }

    /** Waits up to timeoutMs for a recorded call that matches, and returns it or null. */
    public synchronized Call await(Predicate<Call> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (Call call : calls) {
                if (match.test(call)) return call;
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
    }

    private synchronized void record(Call call) {
        calls.add(call);
        notifyAll();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        // Each call on the returned proxy is only recorded and returns null. React Native's own
        // CatalystInstanceImpl hands such calls on to the JS engine to run.
        return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[]{jsInterface},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
                    record(new Call(jsInterface.getSimpleName(), method.getName(), args));
                    return null;
                });
    }

    @Override public ReactQueueConfiguration getReactQueueConfiguration() { return queues; }
    @Override public void destroy() { destroyed = true; queues.destroy(); }
    @Override public boolean isDestroyed() { return destroyed; }
    @Override public void initialize() {}
    @Override public void runJSBundle() {}
    /**
     * Reports the bundle as run even though runJSBundle does nothing. In React Native this becomes
     * true only after a bundle has been loaded and run.
     */
    @Override public boolean hasRunJSBundle() { return true; }
    @Override public String getSourceURL() { return null; }
    @Override public void invokeCallback(int callbackID, NativeArrayInterface arguments) {}
    @Override public void callFunction(String module, String method, NativeArray arguments) {}
    @Override public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) { return false; }
    /**
     * Finds no native modules, whereas React Native's instance looks them up in its registry.
     * Tests here get their modules through JsHost instead.
     */
    @Override public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) { return null; }
    @Override public NativeModule getNativeModule(String moduleName) { return null; }
    @Override public JSIModule getJSIModule(JSIModuleType moduleType) { return null; }
    @Override public Collection<NativeModule> getNativeModules() { return Collections.emptyList(); }
    @Override public void extendNativeModules(NativeModuleRegistry modules) {}
    @Override public void addBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
    @Override public void removeBridgeIdleDebugListener(NotThreadSafeBridgeIdleDebugListener listener) {}
    @Override public void registerSegment(int segmentId, String path) {}
    @Override public void setGlobalVariable(String propName, String jsonValue) {}
    @Override public JavaScriptContextHolder getJavaScriptContextHolder() { return null; }
    @Override public RuntimeExecutor getRuntimeExecutor() { return null; }
    @Override public RuntimeScheduler getRuntimeScheduler() { return null; }
    @Override public void addJSIModules(List<JSIModuleSpec> jsiModules) {}
    @Override public CallInvokerHolder getJSCallInvokerHolder() { return null; }
    @Override public CallInvokerHolder getNativeCallInvokerHolder() { return null; }
    @Override public void setTurboModuleManager(JSIModule module) {}
    @Override public void handleMemoryPressure(int level) {}
    @Override public void loadScriptFromAssets(android.content.res.AssetManager assetManager, String assetURL, boolean loadSynchronously) {}
    @Override public void loadScriptFromFile(String fileName, String sourceURL, boolean loadSynchronously) {}
    @Override public void loadSplitBundleFromFile(String fileName, String sourceURL) {}
    @Override public void setSourceURLs(String deviceURL, String remoteURL) {}
}
