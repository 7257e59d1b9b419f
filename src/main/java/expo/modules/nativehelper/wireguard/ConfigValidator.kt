/*
 * Checks a WireGuard tunnel configuration and throws WireGuardError.ConfigurationInvalid with a
 * readable message at the first rule it breaks. validate is the only public entry. It calls one
 * private checker per field in a fixed order: keys, endpoint, keepalive, MTU, interface addresses,
 * allowed IPs, then DNS. The checkers hold no state and share only the constants and the two
 * precompiled patterns. They return nothing on success, so a config that gets through validate has
 * passed every check.
 */
package expo.modules.nativehelper.wireguard

import kotlin.text.Regex

object ConfigValidator {

  private const val TAG = "ConfigValidator"

  /**
   * Length of a 32-byte key written in base64. It is checked before BASE64_KEY so the message can
   * report the wrong length.
   */
  const val WIREGUARD_KEY_LENGTH = 44

  /**
   * Inclusive bounds, so 1280 and 1500 both pass while 1279 fails.
   */
  const val MIN_MTU = 1280
  const val MAX_MTU = 1500
  const val DEFAULT_MTU = 1420

  /**
   * Inclusive bounds for validateKeepalive, so 0 passes and 301 fails.
   */
  const val MIN_KEEPALIVE = 0
  const val MAX_KEEPALIVE = 300
  const val DEFAULT_KEEPALIVE = 25

  /** 32 bytes in base64: 43 characters and one "=" of padding. */
  private val BASE64_KEY = Regex("^[A-Za-z0-9+/]{43}=$")
  private val IPV4 = Regex("^((25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])\\.){3}(25[0-5]|2[0-4][0-9]|1?[0-9]?[0-9])$")

  /**
   * Stops at the first failing check, so later fields are never examined; a config with a bad
   * private key and a bad MTU reports only the key.
   */
  @Throws(WireGuardError.ConfigurationInvalid::class)
  fun validate(config: WireGuardConfig) {
    validatePrivateKey(config.privateKey)
    validatePublicKey(config.publicKey)
    validatePresharedKey(config.presharedKey)
    validateEndpoint(config.endpoint)
    validateKeepalive(config.persistentKeepalive)
    validateMtu(config.mtu)
    validateAddresses(config.addresses)
    validateAllowedIps(config.allowedIps)
    validateDns(config.dns)
  }

  /**
   * A blank key fails first, then a wrong length, then any character outside the base64 set or a
   * missing trailing "=".
   */
  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validatePrivateKey(key: String) {
    if (key.isBlank()) {
      throw WireGuardError.ConfigurationInvalid("Private key is empty")
    }
    if (key.length != WIREGUARD_KEY_LENGTH) {
      throw WireGuardError.ConfigurationInvalid(
        "Private key has invalid length: ${key.length} (expected $WIREGUARD_KEY_LENGTH)"
      )
    }
    if (!key.matches(BASE64_KEY)) {
      throw WireGuardError.ConfigurationInvalid("Private key contains invalid base64 characters")
    }
  }

  /**
   * Same three checks as validatePrivateKey; only the messages differ.
   */
  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validatePublicKey(key: String) {
    if (key.isBlank()) {
      throw WireGuardError.ConfigurationInvalid("Public key is empty")
    }
    if (key.length != WIREGUARD_KEY_LENGTH) {
      throw WireGuardError.ConfigurationInvalid(
        "Public key has invalid length: ${key.length} (expected $WIREGUARD_KEY_LENGTH)"
      )
    }
    if (!key.matches(BASE64_KEY)) {
      throw WireGuardError.ConfigurationInvalid("Public key contains invalid base64 characters")
    }
  }

  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validatePresharedKey(key: String) {
    // The preshared key is optional: an empty one is left out of the tunnel.
    if (key.isNotBlank()) {
      if (key.length != WIREGUARD_KEY_LENGTH) {
        throw WireGuardError.ConfigurationInvalid(
          "Preshared key has invalid length: ${key.length} (expected $WIREGUARD_KEY_LENGTH)"
        )
      }
      if (!key.matches(BASE64_KEY)) {
        throw WireGuardError.ConfigurationInvalid("Preshared key contains invalid base64 characters")
      }
    }
  }

  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validateMtu(mtu: Int) {
    if (mtu < MIN_MTU || mtu > MAX_MTU) {
      throw WireGuardError.ConfigurationInvalid(
        "$mtu is out of valid range ($MIN_MTU-$MAX_MTU)"
      )
    }
  }

  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validateKeepalive(keepalive: Int) {
    if (keepalive < MIN_KEEPALIVE || keepalive > MAX_KEEPALIVE) {
      throw WireGuardError.ConfigurationInvalid(
        "Keepalive $keepalive is out of valid range ($MIN_KEEPALIVE-$MAX_KEEPALIVE)"
      )
    }
  }

  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validateAddresses(addresses: List<String>) {
    // An empty list fails outright, unlike the DNS list, which may be empty.
    if (addresses.isEmpty()) {
      throw WireGuardError.ConfigurationInvalid("At least one interface address is required")
    }
    for (addr in addresses) {
      if (!addr.contains('/')) {
        throw WireGuardError.ConfigurationInvalid(
          "Invalid address format: $addr (expected CIDR notation like 10.0.0.1/24 or fd00::1/64)"
        )
      }
      val parts = addr.split('/')
      if (parts.size != 2) {
        throw WireGuardError.ConfigurationInvalid("Invalid address format: $addr (expected CIDR notation)")
      }
      val ip = parts[0]
      // A non-numeric prefix becomes null and fails the range check in either family.
      val prefix = parts[1].toIntOrNull()
      if (ip.contains('.')) {
        // IPv4
        if (!ip.matches(IPV4)) {
          throw WireGuardError.ConfigurationInvalid("Invalid IPv4 address format: $addr")
        }
        if (prefix == null || prefix < 0 || prefix > 32) {
          throw WireGuardError.ConfigurationInvalid(
            "Invalid IPv4 CIDR prefix in address: $addr (must be 0-32)"
          )
        }
        continue
      }
      // Without '.', a ':' marks IPv6 and only the prefix is range-checked, so "fd00::1/64" passes
      // and "fd00::1/129" fails.
      if (!ip.contains(':')) {
        throw WireGuardError.ConfigurationInvalid("Invalid address format: $addr")
      }
      // IPv6
      if (prefix == null || prefix < 0 || prefix > 128) {
        throw WireGuardError.ConfigurationInvalid(
          "Invalid IPv6 CIDR prefix in address: $addr (must be 0-128)"
        )
      }
    }
  }

  /**
   * An empty list passes; each entry is accepted if it is a full IPv4 address or contains ':'
   * anywhere.
   */
  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validateDns(dnsServers: List<String>) {
    for (dns in dnsServers) {
      val isIpV4 = dns.matches(IPV4)
      val isIpV6 = dns.contains(':')
      if (!isIpV4 && !isIpV6) {
        throw WireGuardError.ConfigurationInvalid(
          "Invalid DNS server address: $dns (expected IPv4 or IPv6 format)"
        )
      }
    }
  }

  /**
   * Splits the endpoint into host and port, in bracketed or plain form, then checks both parts.
   */
  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validateEndpoint(endpoint: String) {
    if (endpoint.isBlank()) {
      throw WireGuardError.ConfigurationInvalid("Endpoint is empty")
    }

    // Handle IPv6 endpoints enclosed in brackets: [2001:db8::1]:51820
    val host: String
    val portStr: String

    if (endpoint.startsWith("[")) {
      val bracketEnd = endpoint.indexOf(']')
      if (bracketEnd < 0) {
        throw WireGuardError.ConfigurationInvalid("Invalid IPv6 endpoint format: $endpoint (missing closing bracket)")
      }
      // Requires ':' right after ']' and at least one port character. "[2001:db8::1]:51820" gives
      // bracketEnd 12, host "2001:db8::1" and port "51820". "[::1]:" fails because 4 + 2 equals
      // its length 6.
      if (bracketEnd + 2 >= endpoint.length || endpoint[bracketEnd + 1] != ':') {
        throw WireGuardError.ConfigurationInvalid("Invalid IPv6 endpoint format: $endpoint (expected [host]:port)")
      }
      host = endpoint.substring(1, bracketEnd)
      portStr = endpoint.substring(bracketEnd + 2)
    } else {
      val parts = endpoint.split(":")
      if (parts.size != 2) {
        throw WireGuardError.ConfigurationInvalid("Invalid endpoint format: $endpoint (expected host:port or [host]:port)")
      }
      host = parts[0]
      portStr = parts[1]
    }

    // Catches forms such as ":51820" or "[]:51820".
    if (host.isBlank()) {
      throw WireGuardError.ConfigurationInvalid("Endpoint host is empty")
    }

    // A non-numeric port becomes null and fails; 0 and 65536 fall outside the range.
    val port = portStr.toIntOrNull()
    if (port == null || port < 1 || port > 65535) {
      throw WireGuardError.ConfigurationInvalid("Invalid endpoint port: $portStr (must be 1-65535)")
    }
  }

  @Throws(WireGuardError.ConfigurationInvalid::class)
  private fun validateAllowedIps(allowedIps: List<String>) {
    if (allowedIps.isEmpty()) {
      throw WireGuardError.ConfigurationInvalid("At least one allowed IP is required")
    }
    for (allowed in allowedIps) {
      if (!allowed.contains('/')) {
        throw WireGuardError.ConfigurationInvalid(
          "Invalid allowed IP format: $allowed (expected CIDR notation like 0.0.0.0/0 or ::/0)"
        )
      }
      val parts = allowed.split('/')
      if (parts.size != 2) {
        throw WireGuardError.ConfigurationInvalid("Invalid allowed IP format: $allowed (expected CIDR notation)")
      }
      val ip = parts[0]
      val prefix = parts[1].toIntOrNull()
      if (ip.contains('.')) {
        // IPv4
        if (!ip.matches(IPV4)) {
          throw WireGuardError.ConfigurationInvalid("Invalid IPv4 allowed IP format: $allowed")
        }
        if (prefix == null || prefix < 0 || prefix > 32) {
          throw WireGuardError.ConfigurationInvalid(
            "Invalid IPv4 CIDR prefix in allowed IP: $allowed (must be 0-32)"
          )
        }
        continue
      }
      if (!ip.contains(':')) {
        throw WireGuardError.ConfigurationInvalid("Invalid allowed IP format: $allowed")
      }
      // IPv6
      if (prefix == null || prefix < 0 || prefix > 128) {
        throw WireGuardError.ConfigurationInvalid(
          "Invalid IPv6 CIDR prefix in allowed IP: $allowed (must be 0-128)"
        )
      }
    }
  }
}
