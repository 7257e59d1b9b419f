package expo.modules.nativehelper.wireguard

import org.json.JSONObject

/**
 * Traffic monitor - fires when specific byte count threshold reached
 *
 * @property id Unique identifier for this monitor
 * @property triggerAtBytes Byte threshold to trigger at
 * @property direction Direction of traffic to monitor (RX/TX/BOTH)
 */
data class TrafficMonitor(
    val id: String,
    val triggerAtBytes: Long,
    val direction: TrafficDirection = TrafficDirection.BOTH
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("triggerAtBytes", triggerAtBytes)
            // Writes the enum name, which is the form valueOf in fromJson expects.
            put("direction", direction.name)
        }
    }

    companion object {
        fun fromJson(json: JSONObject): TrafficMonitor {
            // The direction must match an enum name exactly, case included. An unknown name throws
            // IllegalArgumentException and a missing one gives BOTH. triggerAtBytes is not
            // range-checked.
            return TrafficMonitor(
                id = json.getString("id"),
                triggerAtBytes = json.getLong("triggerAtBytes"),
                direction = TrafficDirection.valueOf(json.optString("direction", "BOTH"))
            )
        }
    }
}
