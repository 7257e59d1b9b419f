/*
 * Runs the native executable libsslocal.so as a child process, one per instance id, and reports on
 * it to JavaScript. start stops any earlier process and launches a new one, with its output merged
 * into a per-id cache log. It then starts one thread that tails the log into "onShadowLog" events
 * and another that waits for the process to exit. stop holds the instance lock while it kills the
 * process, emits "onShadowStopped" with the exit code and deletes the log. Every event carries tag
 * and id.
 */
package net.norrovex.app;

import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ShadowInstance {
    static final String TAG = "ShadowInstance";

    static final String SS_LOCAL = "libsslocal.so";

    public final int id;
    public final String tag;

    private final ReactApplicationContext reactContext;

    /**
     * Read and written only under the instance lock; null while nothing runs.
     */
    private Process process;
    /**
     * volatile because the tail thread reads it while stop clears it on another thread.
     */
    private volatile boolean tailing;
    private File logFile;

    public ShadowInstance(ReactApplicationContext reactContext, String tag, int id) {
        process = null;
        tailing = false;
        logFile = null;

        this.reactContext = reactContext;
        this.tag = tag;
        this.id = id;
    }

    /**
     * Adds tag and id to the params so listeners can tell instances apart, then emits through the
     * device event emitter on the JS queue thread.
     */
    private void sendEvent(String eventName, WritableMap params) {
        params.putString("tag", tag);
        params.putInt("id", id);

        Log.i(TAG, "Sending event, processId=" + id + ": " + params.toString());

        reactContext.runOnJSQueueThread(() ->
                reactContext
                        .getJSModule(
                                DeviceEventManagerModule.RCTDeviceEventEmitter.class
                        ).emit(eventName, params)
        );
    }

    private void emitLog(String line) {
        WritableMap params = Arguments.createMap();
        params.putString("output", "log");
        params.putString("log", line);

       sendEvent("onShadowLog", params);
    }

    /**
     * Reads the log on its own thread, polling every 40 ms while the process it tails lives, then
     * drains the rest and ends.
     */
    private void tailLog(File file, Process tailed) throws IOException {
        tailing = true;
        // Opened here, before a process that ends at once lets stop() delete the file.
        BufferedReader reader = new BufferedReader(new FileReader(file));

        new Thread(() -> {
            try (BufferedReader br = reader) {
                while (true) {
                    String line = br.readLine();

                    if (line != null) {
                        emitLog(line);
                        continue;
                    }

                    // Its own process, not the field: a restart starts a new process and tail.
                    if (tailing && tailed.isAlive()) {
                        Thread.sleep(40);
                        continue;
                    }

                    // The process has ended or stop() ended tailing, emit what is left in the log
                    while ((line = br.readLine()) != null) {
                        emitLog(line);
                    }
                    break;
                }
            } catch (Throwable e) {
                Log.e(TAG, "log tail ended for instance " + id, e);
            }
        }).start();
    }

    public synchronized void start(String config, String acl) throws IOException {
        stop();

        final String executable = new File(reactContext.getApplicationInfo().nativeLibraryDir, SS_LOCAL)
                .getAbsolutePath();

        List<String> args = new ArrayList<>();

        args.add(executable);
        args.add("-c");
        args.add(config);

        // A null acl adds nothing; a path that does not exist is logged and left out, and the
        // start goes on.
        if (acl != null) {
            if (new File(acl).exists()) {
                args.add("--acl");
                args.add(acl);
            } else {
                Log.w(TAG, "Proxy ACL file " + acl + " does not exist");
            }
        }

        Log.d(TAG, "Starting proxy instance " + id);

        // Redirecting output to this file overwrites any log left under the same id; the next
        // lines merge stderr into it.
        logFile = new File(reactContext.getCacheDir(), "sslocal-" + id + ".log");

        ProcessBuilder processBuilder = new ProcessBuilder().command(args);
        processBuilder.redirectErrorStream(true);
        processBuilder.redirectOutput(logFile);

        final Process started = processBuilder.start();
        process = started;

        // Tailing starts only once the process runs, and gets that process so it watches the right
        // one after a restart.
        tailLog(logFile, started);

        // Waits for exit, then stop() reports the exit code and deletes the log. Later stop()
        // calls return at once because process is null or a newer process.
        new Thread(() -> {
            try {
                started.waitFor();
                stop(started);
            } catch (Throwable e) {
                // A failed wait is reported as "onShadowError"; either way, stop(started) at the
                // end still runs.
                try {
                    WritableMap params = Arguments.createMap();
                    params.putString("error", e.toString());
                    sendEvent("onShadowError", params);
                } catch (Throwable e2) {
                    stop(started);
                    throw new RuntimeException(e2);
                }
            }

            stop(started);
        }).start();
    }

    /**
     * Stops only while the given process is still this instance's, so a restart is not undone.
     */
    private synchronized void stop(Process started) {
        if (process == started) stop();
    }

    public synchronized void stop() {
        if (process == null) return;

        Log.d(TAG, "Stopping proxy instance " + id);

        try {
            // On API 26 and later a live process is killed forcibly and awaited for at most 1
            // second; otherwise destroy and an unbounded wait are used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && process.isAlive()) {
                process.destroyForcibly();
                process.waitFor(1, TimeUnit.SECONDS);
            } else {
                process.destroy();
                process.waitFor();
            }

            // exitValue throws if the process is still running after that second. The error is
            // then logged, process stays set, and only the finally block runs.
            int code = process.exitValue();
            process = null;

            WritableMap params = Arguments.createMap();
            params.putInt("exitCode", code);
            sendEvent("onShadowStopped", params);
        } catch (Throwable e) {
            Log.e(TAG, "Failed stopping proxy", e);
        } finally {
            // Runs on every path, so the tail thread drains what is left and ends, and the log
            // file is deleted even if stopping failed.
            tailing = false;

            if (logFile != null) {
                logFile.delete();
                logFile = null;
            }
        }
    }
}
