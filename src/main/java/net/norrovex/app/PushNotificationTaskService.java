/*
 * Starts a headless JavaScript task named "PushNotification" in the background at most once every
 * 30 minutes. ensureScheduler sets up one static single-thread timer that calls start. start skips
 * the run when the app is in the foreground, when there is no network, or when the 30-minute gap
 * stored in the "pushNotification" preferences has not passed; otherwise it launches this service.
 * The service makes itself a foreground service with a low-importance notification and passes the
 * intent extras to the task. It stops itself when that step fails, when extras are absent, or when
 * the system times it out.
 */
package net.norrovex.app;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.HeadlessJsTaskService;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

public class PushNotificationTaskService extends HeadlessJsTaskService {
    /**
     * 30 * 60 * 1000 ms is 30 minutes, the least gap between two launches of the task.
     */
    private final static int MINIMUM_START_DELAY = 30 * 60 * 1000;

    private static final String TAG = "PushNotification";
    private static final String CHANNEL_ID = "PushNotification";
    @Nullable
    private static ScheduledExecutorService scheduler = null;

    private boolean foregroundFailed = false;

    @SuppressLint("ForegroundServiceType")
    public static void ensureScheduler(Context context) {
        if (scheduler == null) {

            Log.i(TAG, "Registering scheduler");

            scheduler = Executors.newSingleThreadScheduledExecutor();

            scheduler.scheduleAtFixedRate(
                    () -> {
                        Log.i(TAG, "Scheduler fired");

                        start(context);
                    },
                    15,
                    2700,
                    TimeUnit.SECONDS
            );
        } else {
            Log.i(TAG, "Scheduler already registered");

            start(context);
        }
    }

    @SuppressLint("ForegroundServiceType")
    public static void start(Context context) {
        boolean foreground = isAppOnForeground(context);

        Log.i(TAG, "run: foreground=" + foreground);

        if (foreground) return;

        boolean hasInternet = isNetworkAvailable(context);

        Log.i(TAG, "run: hasInternet=" + hasInternet);

        if (!hasInternet) return;

        SharedPreferences prefs = context.getSharedPreferences("pushNotification", Context.MODE_PRIVATE);
        long lastStart = prefs.getLong("lastStart", 0L);
        long now = new Date().getTime();
        // Example: a start 10 minutes ago gives diff = -20 minutes and the run is skipped. A
        // missing lastStart of 0 gives a positive diff, so the first run goes ahead.
        long diff = now - (lastStart + MINIMUM_START_DELAY);
        boolean cond = diff > 0;

        Log.i(TAG, "run: lastStart=" + lastStart + ", now=" + now + ", diff=" + diff + ", cond=" + cond);

        if (!cond) return;

        SharedPreferences.Editor editor = prefs.edit();
        // Stored before the service is started, so a start that throws below still counts toward
        // the gap; apply writes in the background.
        editor.putLong("lastStart", now);
        editor.apply();

        Intent intent = new Intent(context, PushNotificationTaskService.class);
        // getTaskConfig stops the service when the intent has no extras, so this extra is what
        // lets the task run; it also becomes the task's data.
        intent.putExtra("key", "value");

        try {
            // From API 26 a background start needs startForegroundService instead of startService.
            // The platform can still refuse and throw; that is caught and logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }

            // Acquire a wake lock to keep the CPU running.
            HeadlessJsTaskService.acquireWakeLockNow(context);
        } catch (Exception e) {
            Log.w(TAG, "startForegroundService not allowed, skipping run", e);
        }
    }

    /**
     * True only when a process named after the package has foreground importance; a null process
     * list counts as background.
     */
    private static boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks only at the active network; if there is none, or it is not connected, there is no run.
     */
    private static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @SuppressLint("ForegroundServiceType")
    @Override
    public void onCreate() {
        super.onCreate();

        // Before API 26 the service builds no notification and does not become a foreground
        // service.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
            return;
        }

        // A service started with startForegroundService has to call startForeground soon after,
        // and the channel has to exist before a notification can be posted on it.
        NotificationChannel chan = new NotificationChannel(CHANNEL_ID,
                CHANNEL_ID, NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(chan);

        Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getResources().getString(R.string.push_notification_checking))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setOngoing(true)
                .build();

        // On API 33 and later the short-service type is passed, which limits the run time and
        // leads the system to call onTimeout. If this throws, foregroundFailed makes getTaskConfig
        // return null.
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                startForeground(1, notification);
            } else {
                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            }
        } catch (Exception e) {
            Log.w(TAG, "startForeground not allowed, aborting", e);
            foregroundFailed = true;
            stopSelf();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onTimeout(int startId) {
        Log.w(TAG, "shortService timeout, stopping");
        stopSelf();
    }

    @Override
    @Nullable
    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        Bundle extras = intent != null ? intent.getExtras() : null;

        if (foregroundFailed || extras == null) {
            stopSelf();
            return null;
        }

        Log.i(TAG, "Starting headless service");

        return new HeadlessJsTaskConfig(
                "PushNotification",
                Arguments.fromBundle(extras),
                60000,
                true
        );
    }
}
