/*
 * Holds the settings for one WireGuard tunnel, together with notification text and timing and
 * error limits, and turns them into a JSON string and back. toJson writes each property under a
 * key with the same name, and fromJson reads those same keys. As a result, the strings that toJson
 * produces are in the shape that fromJson reads. The tuning numbers fall back to the same defaults
 * in the constructor and in fromJson. Keys, addresses, DNS, endpoint, allowed IPs and notification
 * text have no default and must be supplied.
 */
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
    val mtu: Int = ConfigValidator.DEFAULT_MTU,
    val dns: List<String>,
    val publicKey: String,
    val presharedKey: String,
    val endpoint: String,
    val persistentKeepalive: Int = ConfigValidator.DEFAULT_KEEPALIVE,
    val allowedIps: List<String>,
    val notificationTitle: String,
    val notificationDescription: String,
    val connectionTimeoutMs: Long = 30000L,
    val maxHandshakeAttempts: Int = HandshakeManager.DEFAULT_MAX_HANDSHAKE_ATTEMPTS,
    val initialHandshakeTimeoutMs: Long = HandshakeManager.DEFAULT_INITIAL_HANDSHAKE_TIMEOUT_MS,
    val maxHandshakeTimeoutMs: Long = HandshakeManager.DEFAULT_MAX_HANDSHAKE_TIMEOUT_MS,
    val statsUpdateIntervalMs: Long = StatsCollector.DEFAULT_UPDATE_INTERVAL_MS,
    val encryptionErrorThreshold: Int = 10,
    val decryptionErrorThreshold: Int = 10,
    val monitors: MonitorConfig? = null,
) {
    /**
     * Builds the object in one apply block and returns its compact string form. Each list becomes
     * a JSON array of strings, in list order, so an empty list is written as an empty array rather
     * than being left out.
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
                // The monitors key is written only when monitors is non-null, so a config without
                // monitors produces JSON that has no monitors key at all.
                monitors?.let { put("monitors", it.toJson()) }
            }
            .toString()

    companion object {
        // The required string and array keys go through getString and getJSONArray, which throw
        // JSONException when a key is missing. The numeric keys go through optInt and optLong with
        // a fallback, so an absent value takes the default. For example, JSON without "mtu" gets
        // ConfigValidator.DEFAULT_MTU. The literals 30000L and 10 repeat the constructor defaults,
        // so a change to one must be made in both places.
        fun fromJson(json: String): WireGuardConfig {
            val obj = JSONObject(json)
            return WireGuardConfig(
                privateKey = obj.getString("privateKey"),
                addresses = jsonArrayToList(obj.getJSONArray("addresses")),
                mtu = obj.optInt("mtu", ConfigValidator.DEFAULT_MTU),
                dns = jsonArrayToList(obj.getJSONArray("dns")),
                publicKey = obj.getString("publicKey"),
                presharedKey = obj.getString("presharedKey"),
                endpoint = obj.getString("endpoint"),
                persistentKeepalive = obj.optInt("persistentKeepalive", ConfigValidator.DEFAULT_KEEPALIVE),
                allowedIps = jsonArrayToList(obj.getJSONArray("allowedIps")),
                notificationTitle = obj.getString("notificationTitle"),
                notificationDescription = obj.getString("notificationDescription"),
                connectionTimeoutMs = obj.optLong("connectionTimeoutMs", 30000L),
                maxHandshakeAttempts = obj.optInt("maxHandshakeAttempts", HandshakeManager.DEFAULT_MAX_HANDSHAKE_ATTEMPTS),
                initialHandshakeTimeoutMs = obj.optLong("initialHandshakeTimeoutMs", HandshakeManager.DEFAULT_INITIAL_HANDSHAKE_TIMEOUT_MS),
                maxHandshakeTimeoutMs = obj.optLong("maxHandshakeTimeoutMs", HandshakeManager.DEFAULT_MAX_HANDSHAKE_TIMEOUT_MS),
                statsUpdateIntervalMs = obj.optLong("statsUpdateIntervalMs", StatsCollector.DEFAULT_UPDATE_INTERVAL_MS),
                encryptionErrorThreshold = obj.optInt("encryptionErrorThreshold", 10),
                decryptionErrorThreshold = obj.optInt("decryptionErrorThreshold", 10),
                monitors = MonitorConfig.fromJson(obj.optJSONObject("monitors")),
            )
        }

        // Reads the elements in index order into a new list. An empty array gives an empty list,
        // and indices run from 0 up to, but not including, length.
        private fun jsonArrayToList(array: JSONArray): List<String> = (0 until array.length()).map { array.getString(it) }
    }
}
