/*
 * Tracks one session's time-based and byte-count monitors and reports each hit through onEvent.
 * startSession, or setConfig during a session, posts one delayed runnable per timer. endSession or
 * a new config cancels the pending timers. onStatsUpdate compares the latest byte counts with each
 * traffic monitor, which then fires at most once until the next config change or session boundary.
 * All shared fields are guarded by lock, and onEvent is always called outside it.
 */
package expo.modules.nativehelper.wireguard

import android.os.Handler
import android.os.Looper

/**
 * Manages traffic monitors and threshold timers.
 */
class MonitorManager(
    private val onEvent: (MonitorEvent) -> Unit
) {
    companion object {
        private const val TAG = "MonitorManager"
    }

    private val lock = Any()
    /**
     * Timer runnables, and so timer events, run on the main thread; traffic events run on whatever
     * thread calls onStatsUpdate.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var config: MonitorConfig? = null
    private var isSessionActive = false
    /**
     * A runnable emits only while its id is still in this map, so clearing the map silences
     * runnables already dequeued by the handler.
     */
    private val scheduledTimers = mutableMapOf<String, Runnable>()
    private val firedTrafficMonitors = mutableSetOf<String>()

    /**
     * Update monitor configuration (called before or during session)
     */
    fun setConfig(newConfig: MonitorConfig?) {
        synchronized(lock) {
            // Cancelling before the swap keeps timers from the old config from firing under the
            // new one.
            cancelAllTimers()
            config = newConfig
            firedTrafficMonitors.clear()
            // Without an active session the new timers wait for startSession.
            if (isSessionActive && newConfig != null) {
                scheduleTimers(newConfig)
            }
        }
        VpnLog.d(TAG, "Config updated: ${newConfig?.timers?.size ?: 0} timers, ${newConfig?.trafficMonitors?.size ?: 0} traffic monitors")
    }

    /**
     * Start a session - schedules all timers and begins traffic monitoring
     */
    fun startSession() {
        synchronized(lock) {
            isSessionActive = true
            firedTrafficMonitors.clear()
            config?.let { scheduleTimers(it) }
        }
        VpnLog.d(TAG, "Session started")
    }

    /**
     * End a session - cancels all timers
     */
    fun endSession() {
        synchronized(lock) {
            isSessionActive = false
            cancelAllTimers()
            firedTrafficMonitors.clear()
        }
        VpnLog.d(TAG, "Session ended")
    }

    /**
     * Called when traffic stats update - checks traffic thresholds
     */
    fun onStatsUpdate(rxBytes: Long, txBytes: Long) {
        val eventsToEmit = mutableListOf<MonitorEvent>()

        synchronized(lock) {
            // An early return leaves eventsToEmit empty, so nothing is emitted.
            val cfg = config ?: return
            if (!isSessionActive) return

            // With BOTH, rx 600 and tx 500 give 1100, which meets a threshold of 1000 even though
            // neither direction alone does.
            val totalBytes = rxBytes + txBytes
            cfg.trafficMonitors.forEach { monitor ->
                val currentValue = when (monitor.direction) {
                    TrafficDirection.RX -> rxBytes
                    TrafficDirection.TX -> txBytes
                    TrafficDirection.BOTH -> totalBytes
                }
                if (shouldFireTraffic(monitor, currentValue)) {
                    firedTrafficMonitors.add(monitor.id)
                    VpnLog.d(TAG, "Traffic triggered: ${monitor.id} at $currentValue bytes (threshold: ${monitor.triggerAtBytes})")
                    eventsToEmit.add(MonitorEvent.TrafficTriggered(
                        id = monitor.id,
                        currentBytes = currentValue,
                        threshold = monitor.triggerAtBytes
                    ))
                }
            }
        }

        // Emit events outside the synchronized block to avoid blocking
        eventsToEmit.forEach { onEvent(it) }
    }

    /**
     * Schedule all configured timers
     */
    private fun scheduleTimers(cfg: MonitorConfig) {
        cfg.timers.forEach { timer ->
            scheduleTimer(timer)
        }
    }

    private fun scheduleTimer(timer: TimerMonitor) {
        // For example, 90 seconds becomes a 90000 ms delay.
        val delayMs = timer.triggerAfterSeconds * 1000

        val runnable = Runnable {
            // Checking and removing under the lock makes each scheduled run emit at most once, and
            // not at all after a cancel.
            val shouldEmit = synchronized(lock) {
                if (isSessionActive && scheduledTimers.containsKey(timer.id)) {
                    scheduledTimers.remove(timer.id)
                    true
                } else {
                    false
                }
            }

            if (shouldEmit) {
                VpnLog.d(TAG, "Timer triggered: ${timer.id} after ${timer.triggerAfterSeconds}s")
                // Both fields carry the configured delay, not measured elapsed time.
                onEvent(MonitorEvent.TimerTriggered(
                    id = timer.id,
                    sessionSeconds = timer.triggerAfterSeconds,
                    triggerAfterSeconds = timer.triggerAfterSeconds
                ))

                // Reschedule if repeating
                if (timer.repeat) {
                    // Each repeat waits the full delay again after the event, and none is
                    // scheduled once the session has ended.
                    synchronized(lock) {
                        if (isSessionActive) {
                            scheduleTimer(timer)
                        }
                    }
                }
            }
        }

        scheduledTimers[timer.id] = runnable
        handler.postDelayed(runnable, delayMs)
        VpnLog.d(TAG, "Scheduled timer: ${timer.id} in ${timer.triggerAfterSeconds}s")
    }

    /**
     * Callers hold lock.
     */
    private fun cancelAllTimers() {
        scheduledTimers.values.forEach { handler.removeCallbacks(it) }
        scheduledTimers.clear()
    }

    private fun shouldFireTraffic(monitor: TrafficMonitor, currentBytes: Long): Boolean {
        if (monitor.id in firedTrafficMonitors) return false
        // The threshold is inclusive, so 1000 bytes against 1000 fires.
        return currentBytes >= monitor.triggerAtBytes
    }
}
