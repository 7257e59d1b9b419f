/*
 * Sends WireGuard handshake initiation packets over a UDP socket and, on a coroutine, resends them
 * with doubling timeouts while the shared connection state stays HANDSHAKING. initiateHandshake
 * stamps the start time and bumps the attempt counter. startMonitoring's loop reads both to decide
 * when the current attempt has expired. Each second the loop reads the state under statusLock. On
 * a timeout it either validates resources and resends, or reports an error and calls onStop. Call
 * initiateHandshake before startMonitoring, so the counter is at least 1 and the start time is set
 * when the loop first measures elapsed time.
 */
package expo.modules.nativehelper.wireguard

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * WireGuard 握手管理器
 *
 * 职责：
 * - 执行初始握手
 * - 管理握手超时
 * - 实现指数退避重试
 * - 监控握手状态
 */
class HandshakeManager(
    private val scope: CoroutineScope,
    private val statusProvider: () -> WireGuardStatus,
    private val statusLock: Any,
    private val maxAttempts: Int = DEFAULT_MAX_HANDSHAKE_ATTEMPTS,
    private val initialTimeoutMs: Long = DEFAULT_INITIAL_HANDSHAKE_TIMEOUT_MS,
    private val maxTimeoutMs: Long = DEFAULT_MAX_HANDSHAKE_TIMEOUT_MS
) {
    companion object {
        private const val TAG = "HandshakeManager"

        // Handshake configuration defaults
        const val DEFAULT_MAX_HANDSHAKE_ATTEMPTS = 5
        const val DEFAULT_INITIAL_HANDSHAKE_TIMEOUT_MS = 2000L  // 2 seconds
        const val DEFAULT_MAX_HANDSHAKE_TIMEOUT_MS = 32000L     // Max 32 seconds
    }

    // Handshake state
    private var handshakeStartTime: Long = 0
    private var handshakeAttempts: Int = 0

    /**
     * 计算指数退避超时时间
     */
    private fun calculateHandshakeTimeout(attempt: Int): Long {
        // Attempts count from 1. With the defaults, attempts 1 to 5 give 2000, 4000, 8000, 16000
        // and 32000 ms. A sixth attempt would compute 64000, which is clamped to 32000.
        val timeout = initialTimeoutMs * (1 shl (attempt - 1))
        return minOf(timeout, maxTimeoutMs)
    }

    /**
     * 执行 WireGuard 初始握手
     *
     * @param socket DatagramSocket
     * @param tunnelId WireGuard tunnel ID
     * @param peerEndpoint Peer endpoint
     */
    fun initiateHandshake(
        socket: DatagramSocket,
        tunnelId: Long,
        peerEndpoint: InetSocketAddress
    ) {
        try {
            // Check if socket is valid before starting handshake
            if (socket.isClosed) {
                VpnLog.d(TAG, "Socket closed during handshake initiation, aborting")
                return
            }

            // The start time is reset on every attempt, so elapsed time is measured from the most
            // recent send, not from the first.
            handshakeStartTime = System.currentTimeMillis()
            // The counter grows even when native code returns no packet, so such an attempt still
            // uses up one of maxAttempts.
            handshakeAttempts++

            // Get handshake initiation packet from native
            val handshakePacket = WireGuardJni.nativeInitiateHandshake(tunnelId)

            // Only send packet if we got one from initiation
            if (handshakePacket != null && handshakePacket.isNotEmpty()) {
                val packet = DatagramPacket(
                    handshakePacket,
                    handshakePacket.size,
                    peerEndpoint
                )
                socket.send(packet)

                VpnLog.i(
                    TAG,
                    "Sent handshake initiation to $peerEndpoint (attempt $handshakeAttempts, ${handshakePacket.size} bytes)"
                )
            } else {
                // No handshake initiation needed - handshake already in progress
                VpnLog.i(TAG, "Handshake already in progress, timer will handle retry (attempt $handshakeAttempts)")
            }
        } catch (e: Exception) {
            VpnLog.e(TAG, "Failed to initiate handshake", e)
            // The exception is rethrown after logging, so a retry failure inside startMonitoring
            // reaches its catch and becomes HandshakeRetryFailed.
            throw e
        }
    }

    /**
     * 监控握手状态并处理重试
     *
     * @param socket DatagramSocket
     * @param tunnelId WireGuard tunnel ID
     * @param peerEndpoint Peer endpoint
     * @param validateResources 重试前的资源校验，返回错误信息或 null
     * @param onError 错误回调
     * @param onStop 停止回调
     */
    fun startMonitoring(
        socket: DatagramSocket,
        tunnelId: Long,
        peerEndpoint: InetSocketAddress,
        validateResources: () -> String?,
        onError: (WireGuardError) -> Unit,
        onStop: () -> Unit
    ) {
        scope.launch {
            // If the state is not HANDSHAKING at launch, the loop body never runs and only the
            // final debug log is written.
            var currentState = synchronized(statusLock) { statusProvider().state }

            while (currentState == ConnectionState.HANDSHAKING) {
                // Polling once per second means a timeout is noticed up to about a second after it
                // expires.
                delay(1000)

                val elapsed = System.currentTimeMillis() - handshakeStartTime
                // Example: after attempt 2 the timeout is 4000 ms. At an elapsed time of 4500 ms
                // the loop retries as attempt 3.
                val timeout = calculateHandshakeTimeout(handshakeAttempts)

                // Check if handshake timed out
                if (elapsed > timeout) {
                    // With the default of 5, the fifth send is allowed a 32000 ms wait. If that
                    // also expires, the loop gives up with HandshakeTimeout(5) instead of sending
                    // a sixth.
                    if (handshakeAttempts < maxAttempts) {
                        VpnLog.w(
                            TAG,
                            "Handshake timeout (${timeout}ms), retrying (attempt ${handshakeAttempts + 1}/$maxAttempts)..."
                        )

                        // Validate resources before retry
                        try {
                            // A non-null message aborts the retry. Null means the resources are
                            // fine to reuse for another send.
                            val resourceError = validateResources()
                            if (resourceError != null) {
                                VpnLog.e(TAG, "Resource validation failed before retry: $resourceError")
                                onError(WireGuardError.ResourceValidationFailed(resourceError))
                                onStop()
                                return@launch
                            }

                            // Retry handshake
                            initiateHandshake(socket, tunnelId, peerEndpoint)
                        } catch (e: Exception) {
                            VpnLog.e(TAG, "Handshake retry failed", e)
                            onError(WireGuardError.HandshakeRetryFailed(e))
                            onStop()
                            return@launch
                        }
                    } else {
                        VpnLog.e(TAG, "Handshake failed after $maxAttempts attempts")
                        onError(WireGuardError.HandshakeTimeout(maxAttempts))
                        onStop()
                        return@launch
                    }
                }

                // Stop monitoring once the state leaves HANDSHAKING
                currentState = synchronized(statusLock) { statusProvider().state }
            }

            // Reached only when the state changes. The error paths return earlier and skip this
            // log.
            VpnLog.d(TAG, "Handshake monitoring stopped, state: $currentState")
        }
    }

    /**
     * 重置握手状态
     */
    fun reset() {
        // Clearing the counter gives the next handshake a full maxAttempts budget. A zero start
        // time makes getElapsedTime report 0.
        handshakeStartTime = 0
        handshakeAttempts = 0
    }

    /**
     * 获取当前握手尝试次数
     */
    fun getAttemptCount(): Int = handshakeAttempts

    /**
     * 获取握手耗时（毫秒）
     */
    fun getElapsedTime(): Long {
        // Returns 0 until a handshake has been initiated, because the start time stays 0 until
        // then.
        return if (handshakeStartTime > 0) {
            System.currentTimeMillis() - handshakeStartTime
        } else {
            0
        }
    }
}
