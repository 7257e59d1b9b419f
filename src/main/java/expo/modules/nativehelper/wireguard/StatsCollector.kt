package expo.modules.nativehelper.wireguard

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Collects traffic statistics from native WireGuard stats.
 * Only collects environment-specific native data.
 */
class StatsCollector(
    private val scope: CoroutineScope,
    private val statusProvider: () -> WireGuardStatus,
    private val statusLock: Any,  // Lock for thread-safe status updates
    private val onStatsUpdate: () -> Unit,
    private val updateIntervalMs: Long = DEFAULT_UPDATE_INTERVAL_MS
) {
    companion object {
        private const val TAG = "StatsCollector"

        const val DEFAULT_UPDATE_INTERVAL_MS = 1000L
    }

    @Volatile
    private var hasStatsListener: Boolean = false

    @Volatile
    private var paused: Boolean = false

    /**
     * Start collecting native stats in a coroutine.
     * Only collects raw native data (handshake, packet loss, bytes).
     */
    fun start(tunnelId: Long) {
        scope.launch {
            while (true) {
                val state = synchronized(statusLock) { statusProvider().state }
                // The coroutine ends for good once the state is inactive, so a new tunnel needs
                // another start call.
                if (!state.isActive) {
                    VpnLog.d(TAG, "Stopping stats collection, state: $state")
                    break
                }

                // Skip collection when paused or no listener
                if (paused || !hasStatsListener) {
                    delay(updateIntervalMs)
                    continue
                }

                delay(updateIntervalMs)

                // A failed read is logged and the loop keeps going. delay sits outside the try, so
                // cancellation still ends the loop.
                try {
                    updateStats(tunnelId)
                } catch (e: Exception) {
                    VpnLog.w(TAG, "Failed to get native stats", e)
                }
            }
        }
    }

    /**
     * Update stats with native values only and trigger callback.
     * All mutations are synchronized on statusLock.
     */
    private fun updateStats(tunnelId: Long) {
        // The native call runs outside statusLock, so the lock is not held across JNI.
        val stats = WireGuardJni.nativeGetStats(tunnelId)

        synchronized(statusLock) {
            val s = statusProvider()

            // Native environment stats
            // Use native values if provided, otherwise keep existing
            s.txBytes = (stats["txBytes"] as? Long) ?: s.txBytes
            s.rxBytes = (stats["rxBytes"] as? Long) ?: s.rxBytes
            s.packetLossRatio = (stats["packetLoss"] as? Float) ?: 0f
            val handshakeAge = (stats["handshakeAgeMs"] as? Long) ?: -1L
            // An age of 0 or a missing value (-1) leaves the last handshake time unchanged.
            if (handshakeAge > 0) {
                s.timeSinceHandshakeMs = handshakeAge
            }

            // Update bandwidth tracking
            s.updateBandwidth()

            // Only compute derived values and notify if someone is listening
            if (hasStatsListener) {
                s.updateDerivedValues()
                // The callback runs while statusLock is held.
                onStatsUpdate()
            }
        }
    }

    /**
     * Pause stats collection
     */
    fun pause() {
        paused = true
        VpnLog.d(TAG, "Stats collection paused")
    }

    /**
     * Resume stats collection
     */
    fun resume() {
        paused = false
        VpnLog.d(TAG, "Stats collection resumed")
    }

    /**
     * Set whether there is an active stats listener.
     * When false, stats collection is skipped entirely.
     */
    fun setHasListener(hasListener: Boolean) {
        hasStatsListener = hasListener
        VpnLog.d(TAG, "Stats listener: ${if (hasListener) "enabled" else "disabled"}")
    }

    /**
     * Check if stats collection is active (not paused and has listener)
     */
    fun isActive(): Boolean = !paused && hasStatsListener
}
