/*
 * A sealed set of events from monitors. Each event carries its monitor's id, the measured value
 * and the limit that was crossed.
 */
package expo.modules.nativehelper.wireguard

/**
 * Events emitted when monitors trigger.
 */
sealed class MonitorEvent {
    abstract val id: String

    data class TimerTriggered(
        override val id: String,
        val sessionSeconds: Long,
        val triggerAfterSeconds: Long
    ) : MonitorEvent()

    data class TrafficTriggered(
        override val id: String,
        val currentBytes: Long,
        val threshold: Long
    ) : MonitorEvent()
}
