/*
 * Declares the Kotlin entry points into a native library that is loaded once, when the object is
 * first used. Each function is a static external, so its body lives in native code. The tunnel
 * functions take a tunnelId of the same Long type that nativeCreateTunnel returns, and
 * nativeDestroyTunnel takes that id as well. The speedtest start, progress and cancel calls take
 * no id, so any state they share is held on the native side. Configuration crosses the boundary as
 * JSON text.
 */
package expo.modules.nativehelper.wireguard

import kotlin.jvm.JvmStatic

/**
 * WireGuard JNI Bridge
 * 
 * Kotlin external function definitions for the native JNI implementations.
 */
object WireGuardJni {
    
    /**
     * The init block runs on first access to WireGuardJni, before any external function can be
     * called. If loading fails, the UnsatisfiedLinkError propagates from that first access, and
     * later accesses fail with NoClassDefFoundError.
     */
    init {
        // The platform maps this name to a file named libvypn_jni.so.
        System.loadLibrary("vypn_jni")
    }
    
    // =========================================================================
    // Key Management
    // =========================================================================
    
    @JvmStatic
    external fun nativeGenerateKeypair(): Map<String, String>
    
    @JvmStatic
    external fun nativeDerivePublicKey(privateKey: String): String
    
    // =========================================================================
    // Configuration
    // =========================================================================
    
    @JvmStatic
    external fun nativeParseConfig(configJson: String): Map<String, Any>
    
    /**
     * Takes its input as JSON text, the same form nativeParseConfig accepts, and returns a String.
     */
    @JvmStatic
    external fun nativeSerializeConfig(configJson: String): String
    
    // =========================================================================
    // Tunnel Lifecycle
    // =========================================================================
    
    @JvmStatic
    external fun nativeCreateTunnel(
        privateKey: String,
        peerPublicKey: String,
        presharedKey: String?,
        endpoint: String,
        keepalive: Int
    ): Long
    
    /**
     * Takes the Long id that nativeCreateTunnel returns.
     */
    @JvmStatic
    external fun nativeDestroyTunnel(tunnelId: Long)
    
    // =========================================================================
    // Packet Processing
    // =========================================================================
    
    @JvmStatic
    external fun nativeEncryptPacket(tunnelId: Long, packet: ByteArray): ByteArray?
    
    @JvmStatic
    external fun nativeDecryptPacket(tunnelId: Long, packet: ByteArray): Array<ByteArray>
    
    // =========================================================================
    // Handshake
    // =========================================================================
    
    @JvmStatic
    external fun nativeInitiateHandshake(tunnelId: Long): ByteArray?
    
    @JvmStatic
    external fun nativeUpdateTimers(tunnelId: Long): ByteArray?
    
    @JvmStatic
    external fun nativeIsExpired(tunnelId: Long): Boolean
    
    // =========================================================================
    // Statistics
    // =========================================================================
    
    @JvmStatic
    external fun nativeGetStats(tunnelId: Long): Map<String, Any>
    
    // =========================================================================
    // Ping
    // =========================================================================
    
    @JvmStatic
    external fun nativeTcpPing(host: String, port: Int, timeoutMs: Int): Int
    
    // =========================================================================
    // Speedtest
    // =========================================================================
    
    @JvmStatic
    external fun nativeSpeedtestStart(configJson: String)
    
    /**
     * Both the map and its values are nullable, so callers must handle a null result as well as
     * null entries.
     */
    @JvmStatic
    external fun nativeSpeedtestGetProgress(): Map<String, Any?>?
    
    @JvmStatic
    external fun nativeSpeedtestCancel()

    /**
     * The native library's own log entries at level or above, as maps with timestamp, level,
     * target and message.
     */
    @JvmStatic
    external fun nativeGetLogs(level: Int): List<Map<String, Any?>>?
    
    // =========================================================================
    // Serialization
    // =========================================================================

    @JvmStatic
    external fun nativeSerializeStatus(
        state: Int,
        error: String?,
        connectedAt: Long,
        endpoint: String?,
        lastHandshake: Long
    ): String
}
