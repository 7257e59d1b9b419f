/*
 * Holds the lists of timer and traffic monitors and converts them to and from a JSON object with
 * "timers" and "trafficMonitors" arrays. Each entry is handed to its own type's toJson or
 * fromJson.
 */
package expo.modules.nativehelper.wireguard

import org.json.JSONArray
import org.json.JSONObject

/**
 * Monitor configuration for timers and traffic monitoring.
 */
data class MonitorConfig(
    val timers: List<TimerMonitor> = emptyList(),
    val trafficMonitors: List<TrafficMonitor> = emptyList()
) {
    fun toJson(): JSONObject {
        return JSONObject().apply {
            put("timers", JSONArray().apply {
                timers.forEach { put(it.toJson()) }
            })
            put("trafficMonitors", JSONArray().apply {
                trafficMonitors.forEach { put(it.toJson()) }
            })
        }
    }

    companion object {
        fun fromJson(json: JSONObject?): MonitorConfig {
            // A null input gives an empty configuration.
            if (json == null) return MonitorConfig()

            val timers = mutableListOf<TimerMonitor>()
            // A missing key yields an empty list. getJSONObject throws if an array element is not
            // an object.
            json.optJSONArray("timers")?.let { timersArray ->
                for (i in 0 until timersArray.length()) {
                    timers.add(TimerMonitor.fromJson(timersArray.getJSONObject(i)))
                }
            }

            val trafficMonitors = mutableListOf<TrafficMonitor>()
            json.optJSONArray("trafficMonitors")?.let { trafficArray ->
                for (i in 0 until trafficArray.length()) {
                    trafficMonitors.add(TrafficMonitor.fromJson(trafficArray.getJSONObject(i)))
                }
            }

            return MonitorConfig(timers, trafficMonitors)
        }
    }
}
