package expo.modules.nativehelper

import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.AppContext
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64
import org.bouncycastle.math.ec.rfc7748.X25519
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import testhost.JsHost
import testhost.TestPromise

/** WireGuardModule's functions that need no tunnel: keys, native logs, speedtest, TCP ping. */
@RunWith(RobolectricTestRunner::class)
class WireGuardToolsTest {
    private val host = JsHost()
    private val wg = WireGuardModule().apply { appContext = AppContext(host.context) }.definition()
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val server = HttpServer.create(InetSocketAddress(loopback, 0), 0)

    private fun call(name: String, vararg args: Any?) = TestPromise().also { wg.callAsync(name, it, *args) }

    /** A speedtest of the loopback server, which streams until the client goes away. */
    private fun speedtest(durationMs: Long): TestPromise {
        server.createContext("/") { exchange ->
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.use { while (true) it.write(ByteArray(16384)).also { Thread.sleep(5) } }
        }
        server.start()
        return call("startSpeedtest", """{"url":"http://127.0.0.1:${server.address.port}/","durationMs":$durationMs}""")
    }

    @After
    fun end() = server.stop(0)

    @Test
    fun generateKeypairDerivesThePublicKeyFromThePrivate() {
        val keys = call("generateKeypair").await(5000) as Map<*, *>
        val private = Base64.getDecoder().decode(keys["privateKey"] as String)
        val public = ByteArray(32).also { X25519.generatePublicKey(private, 0, it, 0) }
        assertEquals(32, private.size)
        assertEquals(Base64.getEncoder().encodeToString(public), keys["publicKey"])
    }

    @Test
    fun nativeLogsAreTheEnginesOwnAtOrAboveTheLevel() {
        val closed = ServerSocket(0, 1, loopback).use { it.localPort }
        call("startSpeedtest", """{"url":"http://127.0.0.1:$closed/"}""").await(10_000)
        val logs = (call("getNativeLogs", 4).await(5000) as List<*>).map { it as Map<*, *> }
        assertEquals(setOf("error"), logs.map { it["level"] }.toSet())
        val failed = logs.last()
        assertEquals("vypn::speedtest", failed["target"])
        assertTrue(failed["message"].toString().startsWith("speedtest failed: "))
        assertTrue(failed["timestamp"] as Long > System.currentTimeMillis() - 60_000)
    }

    @Test
    fun speedtestSendsProgressAndResolvesFinished() {
        val result = speedtest(1000).await(15_000) as Map<*, *>
        assertEquals(true, result["finished"])
        assertTrue(result["bytes"] as Long > 0)
        assertNull(result["error"])
        assertTrue(host.js.calls().any { it.method == "emit" && it.args[0] == "SpeedtestProgress" })
    }

    @Test
    fun cancelSpeedtestStopsARunningOneAndANewStartSettlesTheOld() {
        val earlier = speedtest(60_000)
        val running = call("startSpeedtest", """{"url":"http://127.0.0.1:${server.address.port}/","durationMs":60000}""")
        earlier.awaitSettled(5000)
        call("cancelSpeedtest").await(5000)
        assertEquals(true, (running.await(5000) as Map<*, *>)["cancelled"])
    }

    @Test
    fun speedtestWithoutUrlEndsWithAnError() {
        val result = call("startSpeedtest", "{}").await(5000) as Map<*, *>
        assertEquals(true, result["finished"])
        assertEquals("missing url", result["error"])
    }

    @Test
    fun tcpPingResolvesTheConnectLatency() {
        ServerSocket(0, 1, loopback).use {
            val ms = call("tcpPing", "127.0.0.1", it.localPort, 2000).await(5000) as Double
            assertTrue(ms >= 0 && ms < 2000)
        }
    }

    @Test
    fun tcpPingRejectsAClosedPort() {
        val closed = ServerSocket(0, 1, loopback).use { it.localPort }
        assertEquals("TCP_PING_ERROR", call("tcpPing", "127.0.0.1", closed, 2000).awaitRejected(5000))
    }
}
