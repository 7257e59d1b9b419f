package expo.modules.nativehelper

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.nativehelper.wireguard.WireGuardConfig
import expo.modules.nativehelper.wireguard.WireGuardService
import java.util.concurrent.TimeUnit.SECONDS
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import testhost.JsHost
import testhost.TestPromise
import vypn.jni.ShadowVpnServiceBuilder
import vypn.jni.WgEngine

/** WireGuardModule and WireGuardService against a WgPeer on loopback. */
@RunWith(RobolectricTestRunner::class)
class WireGuardVpnTest {
    private val app = RuntimeEnvironment.getApplication()
    private val host = JsHost()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val service = Robolectric.buildService(WireGuardService::class.java).create()
    private val module = WireGuardModule()
    private val wg = module.definition()
    private val peer = WgPeer()

    @Before
    fun bind() {
        val name = ComponentName(app, WireGuardService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(Intent()))
        ShadowVpnService.setPrepareResult(null) // VPN consent held; Robolectric defaults to asking
        module.appContext = AppContext(host.context) { activity }
        wg.create()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @After
    fun end() {
        // Off the main thread, as the host destroys modules: OnDestroy waits for Main coroutines.
        val destroying = thread { wg.destroy() }
        JsHost.until({ !destroying.isAlive }, 10_000)
        service.destroy()
        peer.close()
    }

    private fun events(name: String) =
        host.js.calls().filter { it.method == "emit" && it.args[0] == name }.map { it.args[1] as Map<*, *> }

    private fun awaitEvent(name: String, match: (Map<*, *>) -> Boolean): Map<*, *> {
        JsHost.until({ events(name).any(match) }, 10_000)
        return events(name).first(match)
    }

    private fun call(name: String, vararg args: Any?) = TestPromise().also { wg.callAsync(name, it, *args) }

    private fun connect(monitors: Map<String, Any?>? = null) = call("connect", peer.config(monitors)).await(10_000)

    @Test
    fun connectResolvesOnceConnected() {
        connect()
        assertEquals(listOf("connecting", "handshaking", "connected"), events("WireGuardStateChanged").map { it["state"] })
    }

    @Test
    fun packetsCrossTheTunnelBothWays() {
        connect()
        val sent = WgPeer.packet("hello through the tunnel")
        val device = ShadowVpnServiceBuilder.device().socket().apply { soTimeout = 5000 }
        device.getOutputStream().write(sent)
        assertArrayEquals(sent, peer.received.poll(5, SECONDS))
        assertArrayEquals(WgPeer.swapped(sent), device.getInputStream().readNBytes(sent.size))
    }

    @Test
    fun connectWhileConnectedSwitchesToTheNewPeer() {
        connect()
        val created = Regex("tunnel (\\d+) created \\(endpoint 127.0.0.1:${peer.socket.localPort},")
        val tunnelA = WgEngine.getLogs(0).firstNotNullOf { created.find(it["message"] as String)?.groupValues?.get(1) }
        WgPeer().use { b ->
            call("connect", b.config()).await(10_000)
            val sent = WgPeer.packet("to the second peer")
            ShadowVpnServiceBuilder.device().socket().getOutputStream().write(sent)
            assertArrayEquals(sent, b.received.poll(5, SECONDS))
            assertTrue(WgEngine.getLogs(0).any { it["message"] == "tunnel $tunnelA destroyed" })
        }
    }

    @Test
    fun statsEventsAndStatusCarryByteCounts() {
        connect()
        awaitEvent("WireGuardStats") { it["txBytes"] as Long > 0 && it["rxBytes"] as Long > 0 }
        val status = call("getStatus").await(10_000) as Map<*, *>
        assertEquals("connected", status["state"])
        assertTrue(status["txBytes"] as Long > 0 && status["rxBytes"] as Long > 0)
    }

    @Test
    fun timerAndTrafficMonitorsSendMonitorEvents() {
        connect(mapOf(
            "timers" to listOf(mapOf("id" to "minute", "triggerAfterSeconds" to 1)),
            "trafficMonitors" to listOf(mapOf("id" to "quota", "triggerAtBytes" to 100)),
        ))
        awaitEvent("MonitorEvent") { it["type"] == "timer" && it["id"] == "minute" && it["threshold"] == 1L }
        awaitEvent("MonitorEvent") { it["type"] == "traffic" && it["id"] == "quota" && it["value"] as Long >= 100 }
    }

    @Test
    fun monitorConfigAndNotificationUpdatesReachTheService() {
        connect()
        call("updateMonitorConfig", """{"timers":[{"id":"later","triggerAfterSeconds":1}]}""").await(5000)
        awaitEvent("MonitorEvent") { it["id"] == "later" }
        call("updateNotification", "Tunnel up", "Via loopback").await(5000)
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(shown.any {
            it.extras.getString(Notification.EXTRA_TITLE) == "Tunnel up" && it.extras.getString(Notification.EXTRA_TEXT) == "Via loopback"
        })
    }

    @Test
    fun disconnectEndsDisconnected() {
        connect()
        call("disconnect").await(5000)
        val stop = generateSequence { shadowOf(app).nextStartedService }.first { it.action == WireGuardService.ACTION_DISCONNECT }
        service.withIntent(stop).startCommand(0, 1)
        awaitEvent("WireGuardStateChanged") { it["state"] == "disconnected" }
    }

    @Test
    fun invalidConfigEndsInErrorAndRejects() {
        @Suppress("UNCHECKED_CAST")
        val bad = peer.config() + ("peer" to (peer.config()["peer"] as Map<String, Any?>) + ("endpoint" to "127.0.0.1"))
        val promise = call("connect", bad)
        assertEquals("CONNECTION_FAILED", promise.awaitRejected(10_000))
        assertTrue(promise.message!!.contains("Invalid endpoint format: 127.0.0.1"))
        awaitEvent("WireGuardStateChanged") { it["state"] == "error" && it["error"] == promise.message }
    }

    @Test
    fun deniedPermissionRejects() {
        ShadowVpnService.setPrepareResult(Intent())
        val promise = call("connect", peer.config())
        wg.activityResult(activity, OnActivityResultPayload(WireGuardModule.VPN_PERMISSION_REQUEST, Activity.RESULT_CANCELED, null))
        assertEquals("PERMISSION_DENIED", promise.awaitRejected(1000))
    }

    @Test
    fun silentPeerEndsInHandshakeTimeout() {
        WgPeer(silent = true).use {
            service.get().connectWithConfig(WireGuardConfig(
                privateKey = it.client["privateKey"]!!, addresses = listOf("10.8.0.2/32"), dns = listOf(),
                publicKey = it.keys["publicKey"]!!, presharedKey = it.psk, endpoint = "127.0.0.1:${it.socket.localPort}",
                allowedIps = listOf("0.0.0.0/0"), notificationTitle = "", notificationDescription = "",
                maxHandshakeAttempts = 1, initialHandshakeTimeoutMs = 500,
            ))
            awaitEvent("WireGuardStateChanged") { it["state"] == "error" && "Handshake failed after 1 attempts" in it["error"].toString() }
        }
    }
}
