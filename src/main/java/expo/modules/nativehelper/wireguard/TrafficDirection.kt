package expo.modules.nativehelper.wireguard

/**
 * Direction of traffic for monitoring
 */
enum class TrafficDirection {
    RX,    // Received packets from peer
    TX,    // Transmitted packets to peer
    /**
     * BOTH is the default when TrafficMonitor JSON omits a direction.
     */
    BOTH   // Both RX and TX
}
