package expo.modules.nativehelper.wireguard

import android.util.Log

/**
 * Logs to android.util.Log and keeps each entry in NativeLogBuffer.
 */
object VpnLog {
    fun d(tag: String, message: String, throwable: Throwable? = null) = log(Log.DEBUG, "debug", tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = log(Log.INFO, "info", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log(Log.WARN, "warn", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, "error", tag, message, throwable)

    private fun log(priority: Int, level: String, tag: String, message: String, throwable: Throwable?) {
        val text = if (throwable != null) "$message\n${Log.getStackTraceString(throwable)}" else message
        Log.println(priority, tag, text)
        NativeLogBuffer.add(level, tag, text)
    }
}
