/*
 * Runs a coroutine loop that periodically drives the native WireGuard timers for one tunnel and
 * sends any packet they produce to the peer over the given UDP socket. Each pass reads the shared
 * status under statusLock, waits until the next keepalive is due, then re-checks that the state is
 * still active and that validateResources returns null. Only then does it call the native timer
 * update and expiry check. A send records its time in the status, which sets the length of the
 * next wait. The loop ends on an inactive state, invalid resources, a closed socket, session
 * expiry, a tunnel-not-found error or cancellation.
 */
package expo.modules.nativehelper.wireguard

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Manages WireGuard timer updates (keepalive packets, etc.).
 */
class TimerManager(
    private val scope: CoroutineScope,
    private val config: WireGuardConfig,
    private val statusProvider: () -> WireGuardStatus,
    private val statusLock: Any,
    private val onError: (WireGuardError) -> Unit,
    private val onStop: () -> Unit
) {
    companion object {
        private const val TAG = "TimerManager"
    }

    /**
     * Starts periodic timer updates for WireGuard.
     */
    fun start(
        socket: DatagramSocket,
        tunnelId: Long,
        peerEndpointProvider: () -> InetSocketAddress?,
        validateResources: () -> String?
    ) {
        scope.launch {
            // persistentKeepalive is in seconds; a value of zero makes keepaliveMs zero, so the
            // wait below falls back to one second.
            val keepaliveMs = config.persistentKeepalive * 1000L
            while (true) {
                val currentState =
                    synchronized(statusLock) { statusProvider().state }
                if (!currentState.isActive) {
                    VpnLog.d(TAG, "Stopping timer updates, state: $currentState")
                    break
                }

                try {
                    val now = System.currentTimeMillis()
                    val nextUpdate = synchronized(statusLock) {
                        val s = statusProvider()
                        if (s.lastPacketTime > 0 && keepaliveMs > 0) {
                            s.lastPacketTime + keepaliveMs
                        } else {
                            now + 1000
                        }
                    }

                    // The wait is never shorter than one second. With a 25 s keepalive and a last
                    // packet sent 10 s ago, nextUpdate - now is 15000, so the loop sleeps 15 s; if
                    // the last packet is more than 24 s old, the wait is clamped to 1000 ms.
                    val waitMs = max(nextUpdate - now, 1000L)
                    delay(waitMs)

                    // Re-check state after delay
                    val stateAfter = synchronized(statusLock) { statusProvider().state }
                    if (!stateAfter.isActive) {
                        VpnLog.d(TAG, "State changed during delay, stopping timer updates")
                        break
                    }

                    // Validate resources before use
                    val resourceError = validateResources()
                    if (resourceError != null) {
                        VpnLog.d(TAG, "Resources invalid during timer update: $resourceError, stopping")
                        break
                    }

                    // Update timers - may return a packet to send
                    val output = WireGuardJni.nativeUpdateTimers(tunnelId)

                    // Check if session has expired (proactive detection)
                    try {
                        // Expiry is checked after the timer update; if the check itself throws,
                        // the error is only logged and any pending output is still sent.
                        if (WireGuardJni.nativeIsExpired(tunnelId)) {
                            VpnLog.w(TAG, "WireGuard session expired (no keepalive response) - proactive detection")
                            onError(WireGuardError.ConnectionExpired())
                            onStop()
                            break
                        }
                    } catch (e: Exception) {
                        VpnLog.w(TAG, "Failed to check expiry status", e)
                    }

                    // Send the output packet if we got one
                    if (output != null && output.isNotEmpty()) {
                        val endpoint = peerEndpointProvider()
                        if (endpoint != null) {
                            // Double-check socket is still valid before send
                            if (socket.isClosed) {
                                VpnLog.d(TAG, "Socket closed during timer update, stopping")
                                break
                            }

                            val packet = DatagramPacket(output, output.size, endpoint)
                            socket.send(packet)

                            // Record packet and ping send time
                            val sentAt = System.currentTimeMillis()
                            // Setting lastPacketTime to the send time makes the next pass wait a
                            // full keepalive interval.
                            synchronized(statusLock) {
                                val currentStatus = statusProvider()
                                currentStatus.lastPacketTime = sentAt
                                currentStatus.lastPingSent = sentAt
                            }
                        }
                    }
                } catch (e: CancellationException) {
                    // The scope was cancelled: every later delay would throw at once, so end here.
                    throw e
                } catch (e: Exception) {
                    // Log the actual error for debugging
                    if (e.message?.contains("not found") == true) {
                        VpnLog.e(TAG, "Tunnel not found during timer update, stopping timer loop")
                        break
                    }
                    // Other errors leave the loop running; the next pass still waits at least one
                    // second, so repeated failures are retried at that pace.
                    VpnLog.e(TAG, "Timer update error", e)
                    // Don't break on other errors - keep trying
                }
            }
        }
    }
}
