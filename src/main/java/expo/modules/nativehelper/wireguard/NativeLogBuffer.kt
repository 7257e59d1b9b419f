package expo.modules.nativehelper.wireguard

/**
 * Thread-safe ring buffer for native backend logs.
 * Keeps the last MAX_ENTRIES log entries.
 */
object NativeLogBuffer {
    private const val MAX_ENTRIES = 500
    private val entries = ArrayDeque<LogEntry>(MAX_ENTRIES)
    private val lock = Any()

    data class LogEntry(
        val timestamp: Long,
        val level: String,
        val target: String,
        val message: String
    ) {
        fun toMap(): Map<String, Any> = mapOf(
            "timestamp" to timestamp,
            "level" to level,
            "target" to target,
            "message" to message
        )
    }

    /**
     * Add a log entry to the buffer
     */
    fun add(level: String, tag: String, message: String) {
        synchronized(lock) {
            // Drop the oldest entry when full, so the 501st add evicts the first and size never
            // exceeds MAX_ENTRIES.
            if (entries.size >= MAX_ENTRIES) {
                entries.removeFirst()
            }
            entries.addLast(
                LogEntry(
                    timestamp = System.currentTimeMillis(),
                    level = level,
                    target = tag,
                    message = message
                )
            )
        }
    }

    /**
     * Get the most recent N entries
     */
    fun getRecent(count: Int): List<LogEntry> {
        synchronized(lock) {
            // With 500 entries and count 20 this drops 480 and keeps the newest 20, oldest first.
            // A count above size returns everything, and zero or negative returns an empty list.
            val startIdx = maxOf(0, entries.size - count)
            // A copy is returned so callers can iterate without holding lock.
            return entries.drop(startIdx).toList()
        }
    }

    /**
     * Clear all entries
     */
    fun clear() {
        synchronized(lock) {
            entries.clear()
        }
    }

    /**
     * Get the current buffer size
     */
    fun size(): Int {
        synchronized(lock) {
            return entries.size
        }
    }
}
