package expo.modules.nativehelper

import expo.modules.kotlin.Promise
import expo.modules.nativehelper.wireguard.NativeLogBuffer

/**
 * Resolves the promise with the most recent native log entries, as maps.
 */
class GetRecentLogsFunction : (Array<Any?>, Promise) -> Unit {
  override fun invoke(args: Array<Any?>, promise: Promise) {
    // This runs outside the try, so a missing or non-numeric args[0] throws instead of rejecting.
    // toInt truncates, e.g. 2.9 becomes 2.
    val limit = (args[0] as Number).toInt()
    try {
      val logs = NativeLogBuffer.getRecent(limit)
      val result = logs.map { it.toMap() }
      promise.resolve(result)
    } catch (e: Exception) {
      promise.reject("LOG_ERROR", "Failed to get native logs: ${e.message}", e)
    }
  }
}
