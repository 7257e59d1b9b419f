package expo.modules.nativehelper.wireguard

/**
 * WireGuard connection status
 * 
 * Comprehensive status tracking for WireGuard tunnel including:
 * - Connection state
 * - Statistics (tx/rx bytes, bandwidth, latency, packet loss)
 * - Performance metrics (handshake count, errors)
 */
class WireGuardStatus(
    var state: ConnectionState = ConnectionState.IDLE,
    var stateTimestamp: Long = System.currentTimeMillis(),
    @Volatile
    var error: String? = null,
    
    // Connection metadata
    var connectionStartTime: Long = 0L,
    var handshakeCompletedTime: Long = 0L,
    
    // Network statistics
    @Volatile
    var txBytes: Long = 0L,
    @Volatile
    var rxBytes: Long = 0L,
    @Volatile
    var txBandwidth: Long = 0L,      // bytes/sec
    @Volatile
    var rxBandwidth: Long = 0L,      // bytes/sec
    
    // Latency metrics
    var estimatedRtt: Long = 0L,
    
    // Packet loss tracking
    @Volatile
    var packetLossRate: Float = 0f,
    
    // Handshake tracking
    @Volatile
    var lastHandshake: Long? = null,
    
    // Performance metrics
    @Volatile
    var connectionDuration: Long = 0L, // seconds
    var handshakeCount: Int = 0,
    
    // Health check properties
    @Volatile
    var packetLossRatio: Float = 0f,   // 0.0-1.0
    @Volatile
    var timeSinceHandshakeMs: Long = -1,
    var encryptionErrors: Long = 0,
    var decryptionErrors: Long = 0,
    
    // Bandwidth calculation tracking
    var lastBandwidthCalc: Long = 0L,
    var lastTxBytesSnapshot: Long = 0L,
    var lastRxBytesSnapshot: Long = 0L,
    
    // Ping tracking
    var lastPingSent: Long = 0L,
    @Volatile
    var lastPacketTime: Long = 0L,
) {
    /**
     * Transition to a new state with validation
     */
    fun setState(newState: ConnectionState, errorMessage: String? = null): Boolean {
        // A rejected transition leaves state, timestamp and error unchanged, and the caller gets
        // false.
        if (!ConnectionState.isValidTransition(state, newState)) {
            VpnLog.w(TAG, "Invalid state transition: $state -> $newState")
            return false
        }
        
        val oldState = state
        state = newState
        stateTimestamp = System.currentTimeMillis()
        // The error is replaced on every accepted transition, so a transition without errorMessage
        // clears the previous error.
        error = errorMessage
        
        // An accepted same-state transition still refreshes the timestamp and error, but it is not
        // logged.
        if (oldState != newState) {
            VpnLog.i(TAG, "State transition: $oldState -> $newState${if (errorMessage != null) " (error: $errorMessage)" else ""}")
        }
        
        return true
    }
    
    /**
     * Update connection duration for active connections
     */
    fun updateConnectionDuration() {
        // Integer division truncates, so a start 90,500 ms ago gives 90 s. The duration drops back
        // to 0 once the state is no longer active.
        connectionDuration = if (connectionStartTime > 0 && state.isActive) {
            (System.currentTimeMillis() - connectionStartTime) / 1000
        } else {
            0L
        }
    }
    
    /**
     * Copy the current packet loss ratio into packetLossRate
     */
    fun updatePacketLossRate() {
        // packetLossRatio is the source here. packetLossRate only catches up when this runs, so in
        // toMap it can lag behind packetLoss.
        packetLossRate = packetLossRatio
    }
    
    /**
     * Update bandwidth metrics based on elapsed time
     * Call this periodically (e.g., every 5 seconds)
     */
    fun updateBandwidth() {
        val now = System.currentTimeMillis()
        // The first interval counts from the connection's start, as the byte snapshots do.
        if (lastBandwidthCalc == 0L) lastBandwidthCalc = connectionStartTime
        val timeSinceCalc = now - lastBandwidthCalc
        
        // A clock moving backwards makes the interval negative, so the call returns early.
        if (timeSinceCalc < 5000) return  // Only update every 5 seconds
        
        val elapsedSeconds = timeSinceCalc / 1000.0
        if (elapsedSeconds <= 0) return
        
        // Calculate bandwidth as bytes/sec
        val txDelta = txBytes - lastTxBytesSnapshot
        val rxDelta = rxBytes - lastRxBytesSnapshot
        
        // Worked example: 5,000,000 bytes sent over 5,000 ms gives a txBandwidth of 1,000,000
        // bytes/sec.
        txBandwidth = (txDelta / elapsedSeconds).toLong()
        rxBandwidth = (rxDelta / elapsedSeconds).toLong()
        
        // Update snapshots for next calculation
        lastTxBytesSnapshot = txBytes
        lastRxBytesSnapshot = rxBytes
        // The snapshots and the timestamp advance together, so the next delta covers exactly the
        // next interval.
        lastBandwidthCalc = now
    }
    
    /**
     * Update all derived statistics
     */
    fun updateDerivedValues() {
        // updateBandwidth is not included here and needs its own periodic call.
        updateConnectionDuration()
        updatePacketLossRate()
    }
    
    /**
     * Convert to map for Expo module responses
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "state" to state.toJsString(),
        "error" to error,
        "txBytes" to txBytes,
        "rxBytes" to rxBytes,
        "txBandwidth" to txBandwidth,
        "rxBandwidth" to rxBandwidth,
        "estimatedRtt" to estimatedRtt,
        "packetLossRate" to packetLossRate,
        "lastHandshake" to lastHandshake,
        "connectionDuration" to connectionDuration,
        "handshakeCount" to handshakeCount,
        // Health check fields
        "packetLoss" to (packetLossRatio * 100).toInt(),  // Convert to percentage
        "handshakeAge" to when {
            // The default of -1 and a value of 0 both show "Never". For example, 45,000 ms shows
            // "45s ago", 150,000 ms shows "2m ago", and 7,200,000 ms shows "2h ago".
            timeSinceHandshakeMs <= 0 -> "Never"
            timeSinceHandshakeMs < 60000 -> "${timeSinceHandshakeMs / 1000}s ago"
            timeSinceHandshakeMs < 3600000 -> "${timeSinceHandshakeMs / 60000}m ago"
            else -> "${timeSinceHandshakeMs / 3600000}h ago"
        },
    )
    
    companion object {
        private const val TAG = "WireGuardStatus"
    }
}
