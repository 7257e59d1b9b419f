package expo.modules.nativehelper.wireguard

import org.json.JSONArray
import org.json.JSONObject

/**
 * Represents the complete configuration needed to establish
 * a WireGuard connection.
 */
data class WireGuardConfig(
    val privateKey: String,
    val addresses: List<String>,
    val mtu: Int = 1420,
    val dns: List<String>,
    val publicKey: String,
    val presharedKey: String,
    val endpoint: String,
    val persistentKeepalive: Int = 25,
    val allowedIps: List<String>,
    val notificationTitle: String,
    val notificationDescription: String,
    val connectionTimeoutMs: Long = 30000L,
    val maxHandshakeAttempts: Int = 5,
    val initialHandshakeTimeoutMs: Long = 2000L,
    val maxHandshakeTimeoutMs: Long = 32000L,
    val statsUpdateIntervalMs: Long = 1000L,
    val encryptionErrorThreshold: Int = 10,
    val decryptionErrorThreshold: Int = 10,
    val monitors: MonitorConfig? = null,
) {
    /**
     * Key names here must match those read in fromJson; renaming one side silently drops that
     * field on a round trip.
     */
    fun toJson(): String =
        JSONObject()
            .apply {
                put("privateKey", privateKey)
                put("addresses", JSONArray(addresses))
                put("mtu", mtu)
                put("dns", JSONArray(dns))
                put("publicKey", publicKey)
                put("presharedKey", presharedKey)
                put("endpoint", endpoint)
                put("persistentKeepalive", persistentKeepalive)
                put("allowedIps", JSONArray(allowedIps))
                put("notificationTitle", notificationTitle)
                put("notificationDescription", notificationDescription)
                put("connectionTimeoutMs", connectionTimeoutMs)
                put("maxHandshakeAttempts", maxHandshakeAttempts)
                put("initialHandshakeTimeoutMs", initialHandshakeTimeoutMs)
                put("maxHandshakeTimeoutMs", maxHandshakeTimeoutMs)
                put("statsUpdateIntervalMs", statsUpdateIntervalMs)
                put("encryptionErrorThreshold", encryptionErrorThreshold)
                put("decryptionErrorThreshold", decryptionErrorThreshold)
                // The key is left out when monitors is null, and fromJson reads it with
                // optJSONObject, which then yields null, so a round trip keeps it null.
                monitors?.let { put("monitors", it.toJson()) }
            }
            .toString()

    companion object {
        // Required keys are read with getString/getJSONArray and throw JSONException when absent;
        // the others fall back via optInt/optLong to the same defaults the constructor declares,
        // so the two sets of defaults must change together.
        fun fromJson(json: String): WireGuardConfig {
            // Malformed input throws JSONException here, before any field is read.
            val obj = JSONObject(json)
            return WireGuardConfig(
                privateKey = obj.getString("privateKey"),
                addresses = jsonArrayToList(obj.getJSONArray("addresses")),
                mtu = obj.optInt("mtu", 1420),
                dns = jsonArrayToList(obj.getJSONArray("dns")),
                publicKey = obj.getString("publicKey"),
                presharedKey = obj.getString("presharedKey"),
                endpoint = obj.getString("endpoint"),
                persistentKeepalive = obj.optInt("persistentKeepalive", 25),
                allowedIps = jsonArrayToList(obj.getJSONArray("allowedIps")),
                notificationTitle = obj.getString("notificationTitle"),
                notificationDescription = obj.getString("notificationDescription"),
                connectionTimeoutMs = obj.optLong("connectionTimeoutMs", 30000L),
                maxHandshakeAttempts = obj.optInt("maxHandshakeAttempts", 5),
                initialHandshakeTimeoutMs = obj.optLong("initialHandshakeTimeoutMs", 2000L),
                maxHandshakeTimeoutMs = obj.optLong("maxHandshakeTimeoutMs", 32000L),
                statsUpdateIntervalMs = obj.optLong("statsUpdateIntervalMs", 1000L),
                encryptionErrorThreshold = obj.optInt("encryptionErrorThreshold", 10),
                decryptionErrorThreshold = obj.optInt("decryptionErrorThreshold", 10),
                monitors = MonitorConfig.fromJson(obj.optJSONObject("monitors")),
            )
        }

        // An empty array gives an empty list.
        private fun jsonArrayToList(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }
    }
}
