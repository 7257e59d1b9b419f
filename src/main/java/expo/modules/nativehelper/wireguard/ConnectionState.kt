/*
 * Models a tunnel connection's lifecycle as seven states and decides which moves between them are
 * allowed. isActive and isTerminal group the states, and toJsString gives each state's lowercase
 * string form. isValidTransition checks a proposed move against the fixed table in the companion
 * object.
 */
package expo.modules.nativehelper.wireguard

enum class ConnectionState {
  IDLE,
  CONNECTING,
  HANDSHAKING,
  CONNECTED,
  DISCONNECTING,
  DISCONNECTED,
  ERROR;

  val isActive: Boolean
    get() = this in setOf(CONNECTING, HANDSHAKING, CONNECTED)

  /**
   * Both terminal states still allow a move back to CONNECTING in the table below.
   */
  val isTerminal: Boolean
    get() = this in setOf(DISCONNECTED, ERROR)

  fun toJsString(): String = when (this) {
    IDLE -> "idle"
    CONNECTING -> "connecting"
    HANDSHAKING -> "handshaking"
    CONNECTED -> "connected"
    DISCONNECTING -> "disconnecting"
    DISCONNECTED -> "disconnected"
    ERROR -> "error"
  }

  companion object {

    private const val TAG = "ConnectionState"

    /**
     * Valid state transition map.
     * State transitions must follow this map.
     */
    private val VALID_TRANSITIONS: Map<ConnectionState, Set<ConnectionState>> = mapOf(
      IDLE to setOf(CONNECTING, ERROR),
      CONNECTING to setOf(HANDSHAKING, ERROR, DISCONNECTED),
      HANDSHAKING to setOf(CONNECTED, ERROR, DISCONNECTED),
      CONNECTED to setOf(DISCONNECTING, ERROR),
      DISCONNECTING to setOf(DISCONNECTED, ERROR),
      DISCONNECTED to setOf(CONNECTING, ERROR),
      ERROR to setOf(CONNECTING, DISCONNECTED),
    )

    /**
     * Checks if a state transition is valid according to the connection state machine.
     */
    fun isValidTransition(from: ConnectionState, to: ConnectionState): Boolean {
      // Every state has an entry, so this lookup finds a set for any from. A target missing from
      // that set is still accepted when it equals from, so CONNECTED to CONNECTED is true while
      // CONNECTED to CONNECTING is false.
      val validStates = VALID_TRANSITIONS[from]
      // Allow same-state transitions (no-op)
      return validStates?.contains(to) == true || from == to
    }

  }

}
