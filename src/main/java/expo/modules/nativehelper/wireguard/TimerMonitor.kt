package expo.modules.nativehelper.wireguard

import org.json.JSONObject

/**
 * Timer monitor - triggers event after X seconds
 *
 * @property id Unique identifier for this monitor
 * @property triggerAfterSeconds Seconds until timer fires
 * @property repeat Whether to repeat after firing
 */
data class TimerMonitor(
    val id: String,
    val triggerAfterSeconds: Long,
    val repeat: Boolean = false
) {
    /**
     * The keys match fromJson, so the output reads back unchanged.
     */
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("id", id)
            put("triggerAfterSeconds", triggerAfterSeconds)
            put("repeat", repeat)
        }
    }

    companion object {
        /**
         * Creates a TimerMonitor from JSON.
         * @throws IllegalArgumentException if validation fails
         */
        fun fromJson(json: JSONObject): TimerMonitor {
            // getLong and getString throw JSONException when the key is missing. A missing repeat
            // defaults to false.
            val triggerAfterSeconds = json.getLong("triggerAfterSeconds")
            // Zero or negative intervals are rejected here, before construction.
            require(triggerAfterSeconds > 0) { "triggerAfterSeconds must be positive, got: $triggerAfterSeconds" }
            return TimerMonitor(
                id = json.getString("id"),
                triggerAfterSeconds = triggerAfterSeconds,
                repeat = json.optBoolean("repeat", false)
            )
        }
    }
}
