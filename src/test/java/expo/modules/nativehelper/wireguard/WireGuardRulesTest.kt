package expo.modules.nativehelper.wireguard

import java.net.DatagramSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The validator's rules and the forwarder's error-code ranges that the VPN jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class WireGuardRulesTest {
    private val key = "A".repeat(43) + "="
    private val config = WireGuardConfig(
        privateKey = key, addresses = listOf("10.0.0.2/32", "fd00::2/128"), dns = listOf("1.1.1.1", "::1"),
        publicKey = key, presharedKey = key, endpoint = "127.0.0.1:51820", allowedIps = listOf("0.0.0.0/0"),
        notificationTitle = "t", notificationDescription = "d",
    )

    private fun rejects(bad: WireGuardConfig, message: String) {
        val error = assertThrows(WireGuardError.ConfigurationInvalid::class.java) { ConfigValidator.validate(bad) }
        assertTrue(error.message, error.message!!.contains(message))
    }

    @Test
    fun validatorAcceptsAValidConfigAndNamesWhatIsWrong() {
        ConfigValidator.validate(config)
        ConfigValidator.validate(config.copy(presharedKey = ""))
        rejects(config.copy(presharedKey = "A".repeat(43)), "Preshared key has invalid length")
        rejects(config.copy(privateKey = "A".repeat(43) + "*"), "Private key contains invalid base64 characters")
        rejects(config.copy(publicKey = "A".repeat(44)), "Public key contains invalid base64 characters")
        rejects(config.copy(addresses = listOf("10.0.0.2/24/1")), "expected CIDR notation")
        rejects(config.copy(addresses = listOf("10.0.0.256/24")), "Invalid IPv4 address format")
        rejects(config.copy(allowedIps = listOf("0.0.0.0/33")), "must be 0-32")
        rejects(config.copy(dns = listOf("dns.test")), "Invalid DNS server address")
        rejects(config.copy(mtu = 1000), "out of valid range")
    }

    @Test
    fun timerLoopEndsWhenItsScopeIsCancelled() = runBlocking {
        val scope = CoroutineScope(Dispatchers.IO)
        val status = WireGuardStatus(state = ConnectionState.CONNECTED)
        DatagramSocket().use { socket ->
            TimerManager(scope, config, { status }, Any(), {}, {}).start(socket, 1L, { null }, { null })
            withTimeout(5000) { scope.coroutineContext.job.cancelAndJoin() }
        }
    }

    @Test
    fun forwarderStopsPastTheFatalErrorThresholdAndIgnoresReplays() = runBlocking {
        val status = WireGuardStatus(state = ConnectionState.CONNECTED)
        var stops = 0
        val forwarder = PacketForwarder(CoroutineScope(Dispatchers.IO), config.copy(decryptionErrorThreshold = 2), { status }, Any(), {}, { stops++ })

        forwarder.handleDecryptionError(RuntimeException("[WG_ERROR:5001] replay"))
        assertEquals(0L, status.decryptionErrors)
        repeat(3) { forwarder.handleDecryptionError(RuntimeException("[WG_ERROR:1001] bad tag")) }
        assertEquals(1, stops)
    }
}
