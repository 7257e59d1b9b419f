/*
 * Defines a sealed exception hierarchy for tunnel failures, split into two sealed branches,
 * Recoverable and Fatal. isRecoverable and isFatal test which branch an instance belongs to, so a
 * caller can decide between retrying and giving up without listing the subclasses. getUserMessage
 * gives fixed text for seven subclasses and falls back to the message built in the constructor for
 * all others.
 */
package expo.modules.nativehelper.wireguard

/**
 * WireGuard error hierarchy with recovery semantics
 * 
 * Classifies errors as recoverable or fatal and provides user-friendly messages.
 */
sealed class WireGuardError(message: String) : Exception(message) {
    
    /**
     * Check if this error is recoverable (temporary failure, can retry)
     */
    val isRecoverable: Boolean get() = this is Recoverable
    
    /**
     * Check if this error is fatal (permanent failure, cannot retry)
     */
    val isFatal: Boolean get() = this is Fatal
    
    /**
     * Get user-friendly error message
     */
    fun getUserMessage(): String = when (this) {
        is NetworkUnavailable -> "No internet connection. Please check your network settings."
        is EndpointUnreachable -> "Cannot reach VPN server. Please check your connection."
        is HandshakeTimeout -> "Connection timeout. Please try again."
        is ConnectionExpired -> "VPN session expired. Reconnecting..."
        is AuthenticationFailed -> "Authentication failed. Please check your VPN keys."
        is ConfigurationInvalid -> "Invalid VPN configuration. Please contact support."
        is ClockSkew -> "System time is incorrect. Please check your device's date and time settings."
        else -> message ?: "An error occurred. Please try again."
    }
    
    // =========================================================================
    // Recoverable Errors (temporary, can retry)
    // =========================================================================
    
    sealed class Recoverable(message: String) : WireGuardError(message)
    
    /**
     * getUserMessage returns fixed text for this class, so a custom message shows only through the
     * exception's own message.
     */
    class NetworkUnavailable(message: String = "Network unavailable") : Recoverable(message)
    
    class EndpointUnreachable(endpoint: String) : Recoverable("Endpoint unreachable: $endpoint")
    
    /**
     * The attempt count goes into the message, so HandshakeTimeout(3) gives "Handshake failed
     * after 3 attempts", while getUserMessage still returns its fixed timeout text.
     */
    class HandshakeTimeout(attempts: Int) : Recoverable("Handshake failed after $attempts attempts")
    
    class ConnectionExpired : Recoverable("WireGuard connection expired")
    
    /**
     * No case in getUserMessage matches this class, so users see the full message, such as "VPN
     * interface read failed: " followed by the cause text.
     */
    class VpnInterfaceReadFailed(cause: String) : Recoverable("VPN interface read failed: $cause")
    
    class UdpSocketReadFailed(cause: String) : Recoverable("UDP socket read failed: $cause")
    
    /**
     * Only cause.message is kept, and the Throwable is not passed on as this exception's cause; a
     * cause with a null message yields "Connection failed: null".
     */
    class ConnectionFailed(cause: Throwable) : Recoverable("Connection failed: ${cause.message}")
    
    class HandshakeRetryFailed(cause: Throwable) : Recoverable("Handshake retry failed: ${cause.message}")
    
    class ResourceValidationFailed(reason: String) : Recoverable("Resource validation failed: $reason")
    
    class ResourceExhausted(resource: String) : Recoverable("Resource exhausted: $resource")
    
    // =========================================================================
    // Fatal Errors (permanent, cannot retry)
    // =========================================================================
    
    sealed class Fatal(message: String) : WireGuardError(message)
    
    /**
     * Whatever message is passed, getUserMessage returns the fixed text about checking VPN keys.
     */
    class AuthenticationFailed(
        message: String = "WireGuard authentication failed - check keys"
    ) : Fatal(message)
    
    class ConfigurationInvalid(reason: String) : Fatal("Invalid configuration: $reason")
    
    /**
     * Like the other setup failures here, this has no getUserMessage case, so the cause's message
     * reaches the user through the fallback.
     */
    class TunnelSetupFailed(cause: Throwable) : Fatal("Failed to create tunnel: ${cause.message}")
    
    class InterfaceSetupFailed(reason: String) : Fatal("Failed to establish VPN interface: $reason")
    
    class SocketProtectionFailed(
        message: String = "Failed to protect UDP socket from VPN routing"
    ) : Fatal(message)
    
    /**
     * Being Fatal, this reports isRecoverable as false even though the device clock can later be
     * corrected.
     */
    class ClockSkew(
        message: String = "System clock skew detected - check time/NTP"
    ) : Fatal(message)
}
