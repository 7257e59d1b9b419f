package net.norrovex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.ReadableMap;

import expo.modules.nativehelper.MonitorHeadlessTaskService;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import rnhost.RecordingCatalystInstance;
import testhost.JsHost;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The scheduler that this JVM's first app started ticks 15 s later with that app: none ticks in these tests. */
    @Before
    public void stopEarlierScheduler() throws Exception {
        Field scheduler = PushNotificationTaskService.class.getDeclaredField("scheduler");
        scheduler.setAccessible(true);
        if (scheduler.get(null) != null) ((ExecutorService) scheduler.get(null)).shutdownNow();
        scheduler.set(null, null);
    }

    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = foreground
                ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    private Intent startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        // Drain what else was started (the scheduler's own run at app start is not this test's).
        while (shadowOf(app).getNextStartedService() != null) { }
        return intent;
    }

    @Test
    public void startRunsOnlyInTheBackgroundWithANetworkOncePerHalfHour() {
        app.getSharedPreferences("pushNotification", Context.MODE_PRIVATE).edit().clear().commit();
        startedService();

        setForeground(true);
        PushNotificationTaskService.start(app);
        assertNull(startedService());

        setForeground(false);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        PushNotificationTaskService.start(app);
        assertNull(startedService());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        PushNotificationTaskService.start(app);
        Intent intent = startedService();
        assertEquals(PushNotificationTaskService.class.getName(), intent.getComponent().getClassName());

        // Within 30 minutes of the last run nothing starts.
        PushNotificationTaskService.start(app);
        assertNull(startedService());
    }

    /** Makes a JS host the app's current React context, so a started task reaches its JS side. */
    private JsHost jsHostAsCurrentContext() throws Exception {
        JsHost host = new JsHost();
        ReactInstanceManager manager = ((MainApplication) app).getReactNativeHost().getReactInstanceManager();
        Field current = ReactInstanceManager.class.getDeclaredField("mCurrentReactContext");
        current.setAccessible(true);
        current.set(manager, host.context);
        return host;
    }

    private static RecordingCatalystInstance.Call startTask(Service service, JsHost host, Intent intent) throws Exception {
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return host.js.await(call -> call.method.equals("startHeadlessTask"), 500);
    }

    @Test
    public void serviceRunsInTheForegroundAndStartsThePushNotificationTask() throws Exception {
        JsHost host = jsHostAsCurrentContext();
        PushNotificationTaskService service = Robolectric.buildService(PushNotificationTaskService.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(app.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.push_notification_checking), notification.extras.getString(Notification.EXTRA_TEXT));

        assertNull(startTask(service, host, new Intent()));
        RecordingCatalystInstance.Call task = startTask(service, host, new Intent().putExtra("key", "value"));
        assertEquals("PushNotification", task.args.get(1));
        assertEquals("value", ((ReadableMap) task.args.get(2)).getString("key"));
    }

    @Test
    public void monitorServiceStartsTheMonitorEventTaskOnlyWithExtras() throws Exception {
        JsHost host = jsHostAsCurrentContext();
        MonitorHeadlessTaskService service = Robolectric.buildService(MonitorHeadlessTaskService.class).create().get();
        assertNull(startTask(service, host, new Intent()));
        RecordingCatalystInstance.Call task = startTask(service, host, new Intent().putExtra("id", "t1"));
        assertEquals("MonitorEventTask", task.args.get(1));
        assertEquals("t1", ((ReadableMap) task.args.get(2)).getString("id"));
    }
}
