package expo.modules.nativehelper.wireguard

import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * PacketForwarder handles bidirectional packet forwarding between TUN and UDP.
 *
 * Responsibilities:
 * - Forward outgoing packets from TUN to UDP (encrypt and send)
 * - Forward incoming packets from UDP to TUN (receive and decrypt)
 * - Handle encryption/decryption errors by error-code range
 * - Track peer endpoint for response routing
 * - Detect handshake completion and validate resources before reporting CONNECTED
 * - Update connection state based on network activity
 */
class PacketForwarder(
    private val scope: CoroutineScope,
    internal val config: WireGuardConfig,
    internal val statusProvider: () -> WireGuardStatus,
    internal val statusLock: Any,
    private val onStateChange: () -> Unit,
    internal val onStop: () -> Unit
) {
    /**
     * Tracked peer endpoint, updated from incoming packet source.
     */
    @Volatile
    var peerEndpoint: InetSocketAddress? = null

    // Packet buffers are sized to the next power of two of MTU + BUFFER_OVERHEAD.
    companion object {
        private const val TAG = "PacketForwarder"

        /**
         * WireGuard protocol overhead constants used for buffer sizing.
         */
        private const val WIREGUARD_TRANSPORT_DATA_SIZE = 32
        private const val NETWORK_HEADER_OVERHEAD = 100
        private const val WIREGUARD_OVERHEAD = 148

        /**
         * Both operands are const, so the value is fixed at compile time: 148 + 100 = 248.
         */
        private const val BUFFER_OVERHEAD = WIREGUARD_OVERHEAD + NETWORK_HEADER_OVERHEAD // 248 bytes total

        /**
         * Rounds up to the next power of 2.
         */
        internal fun nextPowerOfTwo(n: Int): Int {
            // Subtracting 1 first keeps exact powers unchanged (2048 stays 2048), and the shifts
            // set every bit below the highest one. For example, MTU 1420 + 248 = 1668 becomes
            // 2048. An input of 0 returns 0, and inputs above 2^30 overflow.
            var v = n - 1
            v = v or (v shr 1)
            v = v or (v shr 2)
            v = v or (v shr 4)
            v = v or (v shr 8)
            v = v or (v shr 16)
            return v + 1
        }
    }

    /**
     * Starts bidirectional packet forwarding between TUN and UDP.
     *
     * @param vpnInterface VPN TUN interface
     * @param udpSocket UDP socket for WireGuard packets
     * @param tunnelId WireGuard tunnel identifier
     * @param validateResources Callback to validate resources after handshake (returns error message or null)
     */
    fun start(
        vpnInterface: ParcelFileDescriptor,
        udpSocket: DatagramSocket,
        tunnelId: Long,
        validateResources: () -> String?
    ) {
        // Outgoing: TUN -> encrypt -> UDP
        startOutgoingForwarding(vpnInterface, udpSocket, tunnelId)

        // Incoming: UDP -> decrypt -> TUN
        startIncomingForwarding(vpnInterface, udpSocket, tunnelId, validateResources)
    }

    /**
     * Forwards outgoing packets from TUN interface to UDP socket.
     * Reads from TUN, encrypts via JNI, and sends to current peer endpoint.
     */
    private fun startOutgoingForwarding(
        vpnInterface: ParcelFileDescriptor,
        udpSocket: DatagramSocket,
        tunnelId: Long
    ) {
        scope.launch {
            val tunInput = FileInputStream(vpnInterface.fileDescriptor)
            // Buffer size for TUN -> encrypt -> UDP forwarding
            val packetBuffer = ByteArray(nextPowerOfTwo(config.mtu + BUFFER_OVERHEAD))

            while (true) {
                // Atomic read of connection state
                val currentState = synchronized(statusLock) { statusProvider().state }

                // The stop condition is checked only between reads. A blocked read delays the exit
                // until it returns or fails.
                if (!currentState.isActive) {
                    VpnLog.d(TAG, "Stopping TUN→UDP forwarding, state: $currentState")
                    break
                }

                try {
                    val length = tunInput.read(packetBuffer)
                    // Zero or negative length means there is no packet to forward, so the
                    // coroutine yields instead of spinning.
                    if (length <= 0) {
                        yield()
                        continue
                    }

                    // Only encrypt if connected now: currentState was read before the blocking read,
                    // which may have outlasted the handshake.
                    if (synchronized(statusLock) { statusProvider().state } == ConnectionState.CONNECTED) {
                        // The buffer is reused on the next read, so the packet is copied out
                        // before it is handed to JNI.
                        val packet = packetBuffer.copyOfRange(0, length)

                        try {
                            val encryptedPacket = WireGuardJni.nativeEncryptPacket(
                                tunnelId,
                                packet
                            ) ?: continue

                            val endpoint = peerEndpoint
                            if (endpoint != null) {
                                // Check socket isn't closed before sending (prevents SocketException during stop)
                                if (udpSocket.isClosed) {
                                    VpnLog.d(TAG, "Socket closed during packet send, stopping TUN→UDP forwarding")
                                    break
                                }
                                val datagram = DatagramPacket(
                                    encryptedPacket,
                                    encryptedPacket.size,
                                    endpoint
                                )
                                udpSocket.send(datagram)

                                // Track packet sent time for statistics
                                synchronized(statusLock) {
                                    statusProvider().lastPacketTime = System.currentTimeMillis()
                                }
                            } else {
                                // No peer endpoint to send to - packet dropped
                                VpnLog.w(TAG, "No peer endpoint tracked, dropping outgoing packet")
                            }
                        } catch (e: Exception) {
                            // This also receives failures from udpSocket.send. Those carry no
                            // WG_ERROR code and take the fallback branch.
                            handleEncryptionError(e)
                        }
                    }
                } catch (e: Exception) {
                    // The state is re-read so that a read failure caused by a stop already in
                    // progress does not call onStop a second time. The loop exits either way.
                    val isActive = synchronized(statusLock) { statusProvider().state.isActive }
                    if (isActive) {
                        VpnLog.e(TAG, "Fatal error reading from TUN interface", e)
                        onStop()
                    }
                    break
                }
            }
        }
    }

    /**
     * Forwards incoming packets from UDP socket to TUN interface.
     * Receives from UDP, decrypts via JNI, writes to TUN, and tracks peer endpoint.
     * Also detects handshake completion.
     */
    private fun startIncomingForwarding(
        vpnInterface: ParcelFileDescriptor,
        udpSocket: DatagramSocket,
        tunnelId: Long,
        validateResources: () -> String?
    ) {
        scope.launch {
            val tunOutput = FileOutputStream(vpnInterface.fileDescriptor)
            // Same buffer size as outgoing (TUN -> UDP)
            val udpBufferSize = nextPowerOfTwo(config.mtu + BUFFER_OVERHEAD)
            // Both directions use the same size. A datagram longer than the buffer is truncated by
            // receive().
            val receiveBuffer = ByteArray(udpBufferSize)

            while (true) {
                // Atomic read of connection state
                val currentState = synchronized(statusLock) { statusProvider().state }

                if (!currentState.isActive) {
                    VpnLog.d(TAG, "Stopping UDP→TUN forwarding, state: $currentState")
                    break
                }

                try {
                    val receivePacket = DatagramPacket(receiveBuffer, receiveBuffer.size)
                    udpSocket.receive(receivePacket)

                    // Track the peer's endpoint for sending responses
                    val senderAddress = receivePacket.socketAddress as InetSocketAddress

                    // The received bytes are copied out because receiveBuffer is overwritten on
                    // the next receive.
                    val receivedData = receiveBuffer.copyOfRange(0, receivePacket.length)

                    // The time is taken before decryption, so neither lastPacketTime nor the RTT
                    // sample includes decrypt or TUN write time.
                    val receivedAtMs = System.currentTimeMillis()

                    try {
                        val decryptedData = WireGuardJni.nativeDecryptPacket(
                            tunnelId,
                            receivedData
                        )

                        // Index 0 holds the plaintext for TUN and index 1 holds bytes to send back
                        // to the sender. An empty array means there is nothing of that kind.
                        val decryptedPacket = decryptedData[0]
                        val handshakeResponse = decryptedData[1]

                        // Update peer endpoint if we got a decrypted packet or a response
                        if (decryptedPacket.isNotEmpty() || handshakeResponse.isNotEmpty()) {
                            // The endpoint moves only when decryption yields a packet or a
                            // response. A datagram that yields neither, or that throws, leaves the
                            // tracked endpoint unchanged.
                            peerEndpoint = senderAddress
                        }

                        // Send handshake response if needed
                        if (handshakeResponse.isNotEmpty()) {
                            // Check socket isn't closed before sending (prevents SocketException during stop)
                            if (udpSocket.isClosed) {
                                VpnLog.d(TAG, "Socket closed during handshake response, stopping UDP→TUN forwarding")
                                break
                            }
                            val responsePacket = DatagramPacket(
                                handshakeResponse,
                                handshakeResponse.size,
                                senderAddress
                            )
                            udpSocket.send(responsePacket)

                            // A 32-byte response sent while HANDSHAKING is the only signal that
                            // moves the tunnel to CONNECTED. handleHandshakeCompletion ignores it
                            // in any other state.
                            if (handshakeResponse.size == WIREGUARD_TRANSPORT_DATA_SIZE) {
                                // Transport data packet (32 bytes) - handshake completion
                                handleHandshakeCompletion(validateResources)
                            }
                        }

                        // Write decrypted packet to TUN
                        if (decryptedPacket.isNotEmpty()) {
                            tunOutput.write(decryptedPacket)
                            tunOutput.flush()

                            // Update last packet time for connection health monitoring
                            // and calculate RTT from ping-pong if available
                            synchronized(statusLock) {
                                val status = statusProvider()
                                status.lastPacketTime = receivedAtMs

                                if (status.lastPingSent > 0) {
                                    val sampleRtt = receivedAtMs - status.lastPingSent

                                    status.estimatedRtt = if (status.estimatedRtt == 0L) {
                                        sampleRtt
                                    } else {
                                        // Exponentially-weighted moving average: 7/8 old rtt and 1/8 new sample
                                        sampleRtt / 8 + status.estimatedRtt * 7 / 8
                                    }
                                    // Clearing lastPingSent allows only one RTT sample per ping.
                                    // Later packets skip the update until a new ping time is set.
                                    status.lastPingSent = 0L
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // This also catches TUN write failures, which are counted as decryption
                        // errors.
                        handleDecryptionError(e)
                    }
                } catch (_: SocketTimeoutException) {
                    // Timeout is expected - just continue loop
                } catch (e: Exception) {
                    // onStop is called only if the tunnel is still active. A socket closed by a
                    // stop in progress just ends the loop.
                    val isActive = synchronized(statusLock) { statusProvider().state.isActive }
                    if (isActive) {
                        VpnLog.e(TAG, "Fatal error reading from UDP socket", e)
                        onStop()
                    }
                    break
                }
            }
        }
    }

    /**
     * Handles WireGuard handshake completion while in HANDSHAKING state.
     * Validates resources first and stops on failure.
     * Only after resources are validated, sets state to CONNECTED.
     */
    internal fun handleHandshakeCompletion(validateResources: () -> String?) {
        val currentState = synchronized(statusLock) { statusProvider().state }
        // Resource validation runs outside statusLock, and CONNECTED is set afterwards in a
        // separate locked block. A failed validation calls onStop and never reaches CONNECTED.
        if (currentState == ConnectionState.HANDSHAKING) {
            // Validate mandatory resources - refuse to transition to CONNECTED if any failed
            val errors = validateResources()
            if (errors != null) {
                VpnLog.e(TAG, "Resource validation failed after handshake: $errors")
                onStop()
                return
            }
            synchronized(statusLock) {
                val status = statusProvider()
                // Both timestamps come from separate clock reads and can differ by a millisecond.
                status.handshakeCompletedTime = System.currentTimeMillis()
                status.lastHandshake = System.currentTimeMillis()
                status.handshakeCount++
                status.setState(ConnectionState.CONNECTED)
            }
            VpnLog.i(TAG, "WireGuard handshake complete and resources validated - now CONNECTED")
            onStateChange()
        }
    }

    /**
     * Handles encryption errors based on the WG_ERROR code range in the message.
     *
     * Error ranges:
     * - 1000-1999: Fatal errors (counted, stop once over threshold)
     * - 2000-2999: Timing errors (counted)
     * - 3000-3999: Session errors (trigger re-handshake)
     * - 4000-4999: Format errors (log and continue)
     * - 5000-5999: Replay errors (log and continue)
     * - 6000-6999: Rate limit errors (back off and continue)
     * - Other codes: counted as errors
     */
    internal suspend fun handleEncryptionError(e: Exception) {
        val message = e.message ?: ""

        // Parse error code from message format: "[WG_ERROR:XXXX]"
        if (message.contains("[WG_ERROR:")) {
            val errorCodeMatch = Regex("""\[WG_ERROR:(\d+)\]""").find(message)
            // toIntOrNull returns null for digits that overflow Int. A message that has the marker
            // but no parseable code falls into the else branch and is counted.
            val errorCode = errorCodeMatch?.groupValues?.get(1)?.toIntOrNull()

            when (errorCode) {
                // Fatal errors: 1000-1999
                in 1000..1999 -> {
                    VpnLog.e(TAG, "FATAL: $message")
                    synchronized(statusLock) {
                        val status = statusProvider()
                        status.encryptionErrors++
                        if (status.encryptionErrors > config.encryptionErrorThreshold) {
                            VpnLog.e(TAG, "Too many encryption errors (${status.encryptionErrors}/${config.encryptionErrorThreshold}), stopping VPN")
                            onStop()
                            return
                        }
                    }
                }

                // Timing errors: 2000-2999
                in 2000..2999 -> {
                    VpnLog.w(TAG, "TIMING: $message - check system time")
                    synchronized(statusLock) {
                        statusProvider().encryptionErrors++
                    }
                }

                // Session errors: 3000-3999 - trigger re-handshake
                in 3000..3999 -> {
                    VpnLog.i(TAG, "SESSION: $message")
                    synchronized(statusLock) {
                        // Leaving CONNECTED makes the TUN→UDP loop read and drop packets until a
                        // new 32-byte handshake response restores CONNECTED.
                        statusProvider().setState(ConnectionState.HANDSHAKING)
                    }
                }

                // Malformed packets: 4000-4999
                in 4000..4999 -> {
                    VpnLog.d(TAG, "FORMAT: $message - network corruption")
                }

                // Replay errors: 5000-5999
                in 5000..5999 -> {
                    VpnLog.d(TAG, "REPLAY: $message - replay protection working")
                }

                // Rate limiting: 6000-6999 - back off
                in 6000..6999 -> {
                    VpnLog.w(TAG, "THROTTLE: $message")
                    // This suspends the TUN→UDP coroutine, so no TUN reads happen for 100 ms. The
                    // decryption path has no matching delay.
                    delay(100) // Back off for rate limiting
                }

                // Unknown/unparsed errors
                else -> {
                    VpnLog.e(TAG, "ERROR: $message")
                    synchronized(statusLock) {
                        statusProvider().encryptionErrors++
                    }
                }
            }
        } else {
            // Fallback for errors without code
            VpnLog.w(TAG, "Failed to encrypt/send packet, continuing", e)
            synchronized(statusLock) {
                statusProvider().encryptionErrors++
            }
        }
    }

    /**
     * Handles decryption errors from incoming packets based on the WG_ERROR code range.
     */
    internal fun handleDecryptionError(e: Exception) {
        val message = e.message ?: ""

        // Check for WG_ERROR codes in decryption errors
        if (message.contains("[WG_ERROR:")) {
            val errorCodeMatch = Regex("""\[WG_ERROR:(\d+)\]""").find(message)
            val errorCode = errorCodeMatch?.groupValues?.get(1)?.toIntOrNull()

            when (errorCode) {
                // Fatal errors: 1000-1999
                in 1000..1999 -> {
                    VpnLog.e(TAG, "Decryption failed: $message")
                    synchronized(statusLock) {
                        val status = statusProvider()
                        status.decryptionErrors++
                        if (status.decryptionErrors > config.decryptionErrorThreshold) {
                            VpnLog.e(TAG, "Too many decryption failures (${status.decryptionErrors}/${config.decryptionErrorThreshold}) - check peer key")
                            onStop()
                            return
                        }
                    }
                }

                // Timing errors: 2000-2999
                in 2000..2999 -> {
                    VpnLog.w(TAG, "TIMING: $message - check system time")
                    synchronized(statusLock) {
                        statusProvider().decryptionErrors++
                    }
                }

                // Session errors: 3000-3999 - trigger re-handshake
                in 3000..3999 -> {
                    VpnLog.i(TAG, "SESSION: $message")
                    synchronized(statusLock) {
                        statusProvider().setState(ConnectionState.HANDSHAKING)
                    }
                }

                // Malformed packets: 4000-4999
                in 4000..4999 -> {
                    VpnLog.d(TAG, "FORMAT: $message - network corruption")
                }

                // Replay errors: 5000-5999
                in 5000..5999 -> {
                    VpnLog.d(TAG, "REPLAY: $message - replay protection working")
                }

                // Rate limiting: 6000-6999
                in 6000..6999 -> {
                    VpnLog.w(TAG, "THROTTLE: $message")
                }

                // Unknown/unparsed errors
                else -> {
                    VpnLog.e(TAG, "Decapsulation error: $message")
                    synchronized(statusLock) {
                        statusProvider().decryptionErrors++
                    }
                }
            }
        } else {
            // Fallback for errors without code
            VpnLog.w(TAG, "Failed to decrypt/write packet, continuing", e)
            synchronized(statusLock) {
                statusProvider().decryptionErrors++
            }
        }
    }
}
