package expo.modules.nativehelper

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.nativehelper.wireguard.ConfigValidator
import expo.modules.nativehelper.wireguard.ConnectionState
import expo.modules.nativehelper.wireguard.MonitorConfig
import expo.modules.nativehelper.wireguard.MonitorEvent
import expo.modules.nativehelper.wireguard.VpnLog
import expo.modules.nativehelper.wireguard.WireGuardConfig
import expo.modules.nativehelper.wireguard.WireGuardJni
import expo.modules.nativehelper.wireguard.WireGuardService

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Expo Module for WireGuard VPN integration.
 *
 * This module provides a bridge between React Native/TypeScript and the native WireGuard
 * implementation. It handles VPN permissions, service lifecycle, and state events.
 */
class WireGuardModule : Module() {
    private var wireguardService: WireGuardService? = null
    /**
     * True only after onServiceConnected has installed the listeners; reset on disconnect and
     * destroy.
     */
    @Volatile private var serviceBound = false
    // Track if we attempted to bind the service
    @Volatile private var serviceBindAttempted = false
    // Flag to prevent accessing resources during module destruction
    @Volatile private var isDestroying = false

    // Promise and config kept while the VPN permission dialog is shown
    private var connectPromise: Promise? = null
    /**
     * Always set and cleared together with connectPromise under connectionLock.
     */
    private var pendingConfig: Map<String, Any?>? = null
    // Promise resolved once the service reports the connection result
    private var pendingConnectionPromise: Promise? = null

    // Coroutine scope for async operations
    private val moduleScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    // Separate locks for different resources to prevent contention
    private val serviceLock = Any()
    /**
     * Guards connectPromise, pendingConfig and pendingConnectionPromise. serviceLock guards the
     * service fields.
     */
    private val connectionLock = Any()
    
    // Speedtest polling job
    private var speedtestPollingJob: Job? = null
    // CompletableDeferred for waiting on service binding completion
    private var serviceReadyDeferred = CompletableDeferred<Unit>()

    // Service connection
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            synchronized(serviceLock) {
                // A binder of any other type leaves wireguardService null.
                val binder = service as? WireGuardService.LocalBinder
                wireguardService = binder?.getService()
                
                // Set state listener
                wireguardService?.setStateListener { stats ->
                    try {
                        // Emit state to TypeScript
                        sendEvent("WireGuardStateChanged", stats.toMap())
                    } catch (e: Exception) {
                        // An emit failure is only logged, so the pending connection promise below
                        // is still handled.
                        VpnLog.w("WireGuardModule", "Failed to send state event: ${e.message}")
                    }
                    
                    // Handle pending connection promise
                    synchronized(connectionLock) {
                        // A pending promise is settled at most once: resolved on CONNECTED,
                        // rejected on ERROR or DISCONNECTED, then cleared. Any other state leaves
                        // it waiting for a later callback or the 30-second timeout.
                        pendingConnectionPromise?.let { promise ->
                            when (stats.state) {
                                ConnectionState.CONNECTED -> {
                                    VpnLog.d("WireGuardModule", "Connection established, resolving promise")
                                    promise.resolve(null)
                                    pendingConnectionPromise = null
                                }
                                ConnectionState.ERROR, ConnectionState.DISCONNECTED -> {
                                    val errorMsg = stats.error ?: "Connection failed"
                                    VpnLog.e("WireGuardModule", "Connection failed: $errorMsg")
                                    promise.reject("CONNECTION_FAILED", errorMsg, null)
                                    pendingConnectionPromise = null
                                }
                                else -> {
                                    // Still CONNECTING, keep waiting
                                    VpnLog.d("WireGuardModule", "Connection state: ${stats.state}")
                                }
                            }
                        }
                    }
                }

                // Set stats listener
                wireguardService?.setStatsListener { stats ->
                    // Emit stats to TypeScript
                    sendEvent("WireGuardStats", stats.toMap())
                }
                
                // Set monitor listener
                wireguardService?.setMonitorListener { event ->
                    val eventMap = when (event) {
                        is MonitorEvent.TimerTriggered -> mapOf(
                            "type" to "timer",
                            "id" to event.id,
                            "value" to event.sessionSeconds,
                            "threshold" to event.triggerAfterSeconds
                        )
                        is MonitorEvent.TrafficTriggered -> mapOf(
                            "type" to "traffic",
                            "id" to event.id,
                            "value" to event.currentBytes,
                            "threshold" to event.threshold
                        )
                    }
                    // The when has no else branch, so every MonitorEvent subtype must be mapped
                    // here.
                    sendEvent("MonitorEvent", eventMap)
                }
                
                // Set only after all three listeners are installed, so the fast path in
                // waitForServiceBinding never sees a service without listeners.
                serviceBound = true
                // Signal service binding completion
                serviceReadyDeferred.complete(Unit)
            }
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            synchronized(serviceLock) {
                wireguardService = null
                serviceBound = false
                // Reset for potential reconnection
                serviceReadyDeferred.cancel()
                // The old deferred is cancelled so anyone still awaiting it stops with a
                // cancellation instead of waiting out its timeout. The fresh instance makes later
                // waiters block until the next onServiceConnected.
                serviceReadyDeferred = CompletableDeferred()
            }
        }
    }

    override fun definition() = ModuleDefinition {
        Name("WireGuardModule")

        // Event emitter for VPN state changes
        Events("WireGuardStateChanged", "WireGuardStats", "MonitorEvent", "SpeedtestProgress")

        // Bind to service on module creation
        OnCreate {
            // With no context nothing is bound, and serviceBindAttempted stays false so OnDestroy
            // skips unbinding.
            val context = appContext.reactContext
            if (context == null) {
                VpnLog.w("WireGuardModule", "React context is null, cannot bind to VPN service")
                serviceBindAttempted = false
                return@OnCreate
            }
            val intent = Intent(context, WireGuardService::class.java)
            // BIND_AUTO_CREATE creates the service if it is not running. A false result means the
            // system could not bind, so OnDestroy will not unbind.
            serviceBindAttempted = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (!serviceBindAttempted) {
                VpnLog.w("WireGuardModule", "Failed to bind to VPN service")
            }
        }

        // Cleanup on module destruction with proper coroutine handling
        OnDestroy {
            VpnLog.d("WireGuardModule", "OnDestroy called - cleaning up resources")

            // Signal that we're destroying (prevents new operations)
            isDestroying = true

            // Cancel coroutine scope - this cancels all running coroutines
            moduleScope.cancel()

            // Wait for the cancelled coroutines to finish
            try {
                runBlocking {
                    // Blocks the calling thread until the cancelled children have finished, such
                    // as the connection timeout and speedtest poll. Only then are promises
                    // rejected and listeners dropped below.
                    moduleScope.coroutineContext[Job]?.join()
                }
                VpnLog.d("WireGuardModule", "All coroutines completed gracefully")
            } catch (e: Exception) {
                VpnLog.w("WireGuardModule", "Error waiting for coroutines to complete", e)
                // Continue cleanup anyway
            }

            // Reject any pending promises
            synchronized(connectionLock) {
                pendingConnectionPromise?.reject("MODULE_DESTROYED", "Module is being destroyed", null)
                pendingConnectionPromise = null
            }

            // Cleanup service resources
            synchronized(serviceLock) {
                wireguardService?.setStateListener(null)
                wireguardService?.setStatsListener(null)
                wireguardService?.setMonitorListener(null)
                wireguardService = null
                serviceBound = false

                // Only unbind after bindService returned true. Android throws
                // IllegalArgumentException when unbinding a connection that was never registered.
                if (serviceBindAttempted) {
                    try {
                        val context = appContext.reactContext
                        context?.unbindService(serviceConnection)
                        VpnLog.d("WireGuardModule", "Service unbound successfully")
                    } catch (e: Exception) {
                        // Service might not be bound
                        VpnLog.w("WireGuardModule", "Error unbinding service", e)
                    } finally {
                        // Cleared in finally so a repeated destroy never unbinds twice, even if
                        // the first unbind threw.
                        serviceBindAttempted = false
                    }
                }
            }

            VpnLog.d("WireGuardModule", "OnDestroy cleanup completed")
        }

        // Listen for activity results (VPN permission)
        OnActivityResult { _, payload ->
            val (requestCode, resultCode) = payload
            if (requestCode == VPN_PERMISSION_REQUEST) {
                // The promise and config are taken and cleared together under the lock, so one
                // activity result settles one promise exactly once.
                val (promise, config) = synchronized(connectionLock) {
                    val p = connectPromise
                    val c = pendingConfig
                    connectPromise = null
                    pendingConfig = null
                    Pair(p, c)
                }
                
                // The promise and config must both still be present. If either was already taken,
                // a grant starts no connection.
                if (resultCode == android.app.Activity.RESULT_OK && promise != null && config != null) {
                    // Permission granted, now connect
                    connectToVpn(config, promise)
                } else {
                    // Any result other than RESULT_OK counts as a denial, including the user
                    // dismissing the dialog.
                    promise?.reject("PERMISSION_DENIED", "VPN permission denied by user", null)
                }
            }
        }

        /**
         * Connect to a WireGuard VPN server.
         *
         * @param config Map containing interface and peer configuration
         * @return Promise that resolves when connected
         */
        AsyncFunction("connect") { config: Map<String, Any>, promise: Promise ->
            val activity = appContext.currentActivity
            // An activity is required even when consent already exists, because the check comes
            // before VpnService.prepare.
            if (activity == null) {
                promise.reject("NO_ACTIVITY", "Activity doesn't exist", null)
                return@AsyncFunction
            }

            // Request VPN permission if needed
            val vpnIntent = VpnService.prepare(appContext.reactContext)
            // VpnService.prepare returns null once the app holds VPN consent. A non-null intent
            // must be shown to the user before the tunnel can be established.
            if (vpnIntent != null) {
                // Permission needed, store config and promise and launch system dialog
                synchronized(connectionLock) {
                    // Reject any existing pending promise to prevent duplicate connection attempts
                    connectPromise?.reject("CANCELLED", "New connection attempt started", null)
                    pendingConfig = config
                    connectPromise = promise
                }
                // The outcome arrives in OnActivityResult, matched by VPN_PERMISSION_REQUEST.
                activity.startActivityForResult(vpnIntent, VPN_PERMISSION_REQUEST)
            } else {
                // Permission already granted, connect now
                connectToVpn(config, promise)
            }
        }

        /**
         * Disconnect from the WireGuard VPN.
         */
        AsyncFunction("disconnect") { promise: Promise ->
            val intent = Intent(appContext.reactContext, WireGuardService::class.java)
            // Resolves as soon as the intent is sent, without waiting for the tunnel to go down.
            // The resulting state arrives through WireGuardStateChanged.
            intent.action = WireGuardService.ACTION_DISCONNECT
            appContext.reactContext?.startService(intent)
            promise.resolve(null)
        }

        /**
         * Get current VPN connection status.
         *
         * @return Promise resolving to connection stats
         */
        AsyncFunction("getStatus") { promise: Promise ->
            // Check module lifecycle state before proceeding
            if (isDestroying) {
                promise.reject("MODULE_DESTROYED", "Module is being destroyed, cannot get status", null)
                return@AsyncFunction
            }

            // Launch coroutine to wait for the service and read its status
            moduleScope.launch {
                // Waits for the service to bind, at most about 7.5 seconds in total.
                if (!waitForServiceBinding()) {
                    promise.reject("SERVICE_NOT_BOUND", "VPN service is not bound", null)
                    return@launch
                }
                // Resolves with null if the service was dropped after binding was confirmed.
                promise.resolve(wireguardService?.getStatus()?.toMap())
            }
        }

        /**
         * Generate a WireGuard keypair using the native backend.
         *
         * @return Promise resolving to { privateKey: string, publicKey: string } (base64 encoded)
         */
        AsyncFunction("generateKeypair") { promise: Promise ->
            try {
                // Call the native function via JNI
                val keypair = WireGuardJni.nativeGenerateKeypair() as? Map<*, *>
                
                // Any non-Map result also ends up here, because of the safe cast.
                if (keypair == null) {
                    promise.reject("KEYPAIR_ERROR", "Failed to generate keypair - native function returned null", null)
                } else {
                    promise.resolve(keypair)
                }
            } catch (e: Exception) {
                VpnLog.w("WireGuardModule", "Failed to generate keypair: ${e.message}", e)
                promise.reject("KEYPAIR_ERROR", "Failed to generate keypair: ${e.message}", e)
            }
        }

        /**
         * Update notification content.
         *
         * @param title Notification title
         * @param description Notification description
         * @return Promise resolving when notification is updated
         */
        AsyncFunction("updateNotification") { title: String, description: String, promise: Promise ->
            try {
                // With no bound service the call is skipped and the promise still resolves.
                wireguardService?.updateNotification(title, description)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("NOTIFICATION_ERROR", "Failed to update notification: ${e.message}", e)
            }
        }

        /**
         * Update monitor configuration for timer and traffic monitors.
         */
        AsyncFunction("updateMonitorConfig") { configJson: String, promise: Promise ->
            try {
                val jsonObject = org.json.JSONObject(configJson)
                val monitorConfig = MonitorConfig.fromJson(jsonObject)
                
                // With no bound service the parsed config is discarded and the promise still
                // resolves. Invalid JSON rejects with CONFIG_ERROR.
                wireguardService?.updateMonitorConfig(monitorConfig)
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("CONFIG_ERROR", "Failed to update monitor config: ${e.message}", e)
            }
        }

        /**
         * Get native logs from the native library buffer.
         *
         * @param level Minimum log level to retrieve
         * @return Promise resolving to array of log entry maps
         */
        AsyncFunction("getNativeLogs") { level: Int, promise: Promise ->
            try {
                // A non-list result is treated like null and resolves to an empty list.
                val logs = WireGuardJni.nativeGetLogs(level) as? List<*>

                // Return empty array if null
                if (logs == null) {
                    promise.resolve(emptyList<Map<String, Any?>>())
                } else {
                    // List elements that are not maps are dropped, and every key is converted to a
                    // string.
                    promise.resolve(
                        logs.mapNotNull { it as? Map<*, *> }
                            .map { log -> log.entries.associate { entry -> entry.key.toString() to entry.value } }
                    )
                }
            } catch (e: Exception) {
                promise.reject("LOGS_ERROR", "Failed to get native logs: ${e.message}", e)
            }
        }

        /**
         * Start a speedtest.
         * Progress events will be emitted via "SpeedtestProgress" event listener.
         *
         * @param config JSON string with speedtest configuration
         * @return Promise resolving when test completes
         */
        AsyncFunction("startSpeedtest") { config: String, promise: Promise ->
            try {
                // Start the speedtest in background
                WireGuardJni.nativeSpeedtestStart(config)

                // Cancel any existing polling job
                speedtestPollingJob?.cancel()

                // Start polling for progress updates
                speedtestPollingJob = moduleScope.launch {
                    // Polls every 500 ms. The loop ends only when the native side reports
                    // finished, or when the job is cancelled by a new start or by module
                    // destruction.
                    while (isActive) {
                        val progress = WireGuardJni.nativeSpeedtestGetProgress() as? Map<*, *>
                        if (progress != null) {
                            val progressMap = progress.entries.associate { it.key.toString() to it.value }
                            sendEvent("SpeedtestProgress", progressMap)
                            // Resolve once the native side reports the test as finished
                            if (progressMap["finished"] == true) {
                                promise.resolve(progressMap)
                                return@launch
                            }
                        }
                        delay(500L)
                    }
                }.apply {
                    // A job cancelled by a new start or by module destruction, or failed, settles
                    // its promise here.
                    invokeOnCompletion { cause ->
                        if (cause != null) promise.reject("SPEEDTEST_ERROR", "Speedtest ended before it finished: ${cause.message}", cause)
                    }
                }
            } catch (e: Exception) {
                promise.reject("SPEEDTEST_ERROR", "Failed to start speedtest: ${e.message}", e)
            }
        }

        /**
         * Cancel a running speedtest.
         *
         * @return Promise resolving when cancelled
         */
        AsyncFunction("cancelSpeedtest") { promise: Promise ->
            try {
                WireGuardJni.nativeSpeedtestCancel()
                promise.resolve(null)
            } catch (e: Exception) {
                promise.reject("SPEEDTEST_ERROR", "Failed to cancel speedtest: ${e.message}", e)
            }
        }

        /**
         * TCP ping a server.
         * This performs a TCP connect measurement (not ICMP ping).
         *
         * @param host Server hostname or IP address
         * @param port TCP port to connect to
         * @param timeoutMs Connection timeout in milliseconds
         * @return Promise resolving to ping latency in milliseconds
         */
        AsyncFunction("tcpPing") { host: String, port: Int, timeoutMs: Int, promise: Promise ->
            moduleScope.launch(Dispatchers.IO) { // Run network operation on IO thread
                try {
                    // The clock starts before InetSocketAddress is built, so for a hostname the
                    // name lookup is counted in the latency.
                    val startTime = System.currentTimeMillis()
                    val socket = java.net.Socket()
                    // Disable Nagle's algorithm for accurate latency measurement
                    socket.tcpNoDelay = true

                    // Use connect with explicit timeout; a failed connect closes the socket too
                    try {
                        socket.connect(
                            java.net.InetSocketAddress(host, port),
                            timeoutMs
                        )
                    } catch (e: Exception) {
                        socket.close()
                        throw e
                    }

                    val endTime = System.currentTimeMillis()
                    socket.close()

                    // For example, a start of 1000 ms and an end of 1042 ms resolve as 42.0.
                    val latencyMs = endTime - startTime

                    // Return result on Main thread
                    kotlinx.coroutines.withContext(Dispatchers.Main) {
                        promise.resolve(latencyMs.toDouble())
                    }
                } catch (e: Exception) {
                    kotlinx.coroutines.withContext(Dispatchers.Main) {
                        promise.reject("TCP_PING_ERROR", "Failed to TCP ping $host:$port: ${e.message}", e)
                    }
                }
            }
        }
    }

    /**
     * Wait for the VPN service to be bound and ready.
     *
     * Uses exponential backoff: up to 4 attempts waiting 0.5, 1.0, 2.0 and 4.0 seconds.
     * Suspends instead of blocking the caller's thread.
     *
     * @return true if service is ready, false if timeout or module is being destroyed
     */
    private suspend fun waitForServiceBinding(): Boolean {
        // Check early exit conditions
        if (isDestroying) {
            VpnLog.d("WireGuardModule", "Module is being destroyed, aborting service binding wait")
            return false
        }

        if (serviceBound) {
            return true
        }

        // Use exponential backoff with timeout protection
        val maxAttempts = 4
        // The waits are 500, 1000, 2000 and 4000 ms, which is at most 7.5 seconds in total.
        var timeout = 500L

        for (attempt in 1..maxAttempts) {
            // Check if module was destroyed during the wait
            if (isDestroying) {
                VpnLog.d("WireGuardModule", "Module destroying, stopping service binding attempts")
                return false
            }

            VpnLog.d(
                "WireGuardModule",
                "Waiting for service binding (attempt $attempt/$maxAttempts, timeout ${timeout}ms)"
            )

            // Suspend until service is bound or timeout occurs
            val result = withTimeoutOrNull(timeout) {
                serviceReadyDeferred.await()
            }

            if (result != null) {
                VpnLog.d("WireGuardModule", "Service bound successfully after $attempt attempt(s)")
                return true
            }

            // If binding completed while we were waiting, return true
            if (serviceBound) {
                return true
            }

            // Exponential backoff: double the timeout before each further attempt
            if (attempt < maxAttempts) {
                timeout *= 2
            }
        }

        // Timeout reached
        VpnLog.w("WireGuardModule", "Service binding timeout after $maxAttempts attempts")
        return false
    }

    /**
     * Extract string list from Map/List.
     * Handles both array format ["192.168.1.1"] and object format {"0": "192.168.1.1"}
     */
    @Suppress("UNCHECKED_CAST")
    private fun extractStringList(value: Any?): List<String> {
        // Map values keep the map's iteration order. Non-string entries are dropped, and any other
        // input gives an empty list.
        return when (value) {
            is List<*> -> value.mapNotNull { it as? String }
            is Map<*, *> -> value.values.mapNotNull { it as? String }
            else -> emptyList()
        }
    }

    /**
     * Parse MonitorConfig from TypeScript object.
     * Expects format: { timers: [...], trafficMonitors: [...] }
     */
    @Suppress("UNCHECKED_CAST")
    private fun parseMonitorConfig(value: Any?): MonitorConfig? {
        if (value == null) return null

        // A value that is not a map yields null, and the connection then proceeds without
        // monitors.
        val map = value as? Map<String, Any?> ?: return null

        return try {
            // Create JSON object for MonitorConfig.fromJson()
            val jsonObject = org.json.JSONObject()

            // Parse timers
            map["timers"]?.let { timers ->
                val timersArray = org.json.JSONArray()
                (timers as? List<*>)?.mapNotNull { it as? Map<String, Any?> }?.forEach { timer ->
                    val timerJson = org.json.JSONObject()
                    // A missing id becomes an empty string. Numeric fields accept any Number and
                    // are truncated by toLong, so 90.7 becomes 90.
                    timerJson.put("id", timer["id"] as? String ?: "")
                    timerJson.put("triggerAfterSeconds", (timer["triggerAfterSeconds"] as? Number)?.toLong() ?: 0L)
                    // A missing repeat flag defaults to false.
                    timerJson.put("repeat", timer["repeat"] as? Boolean ?: false)
                    timersArray.put(timerJson)
                }
                // If the key is present but not a list, an empty array is still written.
                jsonObject.put("timers", timersArray)
            }

            // Parse traffic monitors
            map["trafficMonitors"]?.let { monitors ->
                val monitorsArray = org.json.JSONArray()
                (monitors as? List<*>)?.mapNotNull { it as? Map<String, Any?> }?.forEach { monitor ->
                    val monitorJson = org.json.JSONObject()
                    monitorJson.put("id", monitor["id"] as? String ?: "")
                    monitorJson.put("triggerAtBytes", (monitor["triggerAtBytes"] as? Number)?.toLong() ?: 0L)
                    // A missing direction defaults to "BOTH".
                    monitorJson.put("direction", monitor["direction"] as? String ?: "BOTH")
                    monitorsArray.put(monitorJson)
                }
                jsonObject.put("trafficMonitors", monitorsArray)
            }

            // Use the proper fromJson method for parsing
            MonitorConfig.fromJson(jsonObject)
        } catch (e: Exception) {
            // Any parse failure, including one thrown by fromJson, is only logged; the caller
            // receives null.
            VpnLog.w("WireGuardModule", "Failed to parse monitor config", e)
            null
        }
    }

    /**
     * Actually connect to the VPN (called after permission granted).
     *
     * Uses the bound service directly if available, otherwise starts the service
     * with the serialized configuration.
     */
    private fun connectToVpn(config: Map<String, Any?>, promise: Promise) {
        try {
            // The safe cast checks only that the value is a Map. Key and value types are not
            // verified.
            val interfaceConfig = config["interface"] as? Map<String, Any?>
            val peerConfig = config["peer"] as? Map<String, Any?>

            if (interfaceConfig == null || peerConfig == null) {
                promise.reject("INVALID_CONFIG", "Missing interface or peer configuration", null)
                return
            }

            // Extract addresses from interface config
            val addrList = extractStringList(interfaceConfig["addresses"])
            val dnsList = extractStringList(interfaceConfig["dns"])
            // Missing or non-list address, DNS and allowed-IP values become empty lists.
            val allowedIpsList = extractStringList(peerConfig["allowedIps"])

            VpnLog.d("WireGuardModule", "Connecting with addresses: $addrList")

            // SECURITY: Don't log full interface config as it may contain private key
            val safeInterfaceConfig = interfaceConfig.filterKeys { it != "privateKey" && it != "presharedKey" }
            // Peer config is never logged, so its keys need no filtering.
            VpnLog.d("WireGuardModule", "Interface config: $safeInterfaceConfig")

            // Extract monitor config
            val monitorConfig = parseMonitorConfig(config["monitors"])

            // Build WireGuardConfig once for both connection paths
            val wgConfig = WireGuardConfig(
                privateKey = interfaceConfig["privateKey"] as? String ?: "",
                addresses = addrList,
                mtu = (interfaceConfig["mtu"] as? Number)?.toInt() ?: ConfigValidator.DEFAULT_MTU,
                dns = dnsList,
                publicKey = peerConfig["publicKey"] as? String ?: "",
                presharedKey = peerConfig["presharedKey"] as? String ?: "",
                endpoint = peerConfig["endpoint"] as? String ?: "",
                persistentKeepalive = (peerConfig["persistentKeepalive"] as? Number)?.toInt() ?: ConfigValidator.DEFAULT_KEEPALIVE,
                allowedIps = allowedIpsList,
                notificationTitle = config["notificationTitle"] as? String ?: "WireGuard VPN",
                notificationDescription = config["notificationDescription"] as? String ?: "Connected",
                monitors = monitorConfig,
            )

            // Store promise for connection completion
            synchronized(connectionLock) {
                // Reject any existing promise before overwriting
                pendingConnectionPromise?.reject("CANCELLED", "New connection attempt started", null)
                // Stored before the service is asked to connect, so an early state callback
                // already finds this promise.
                pendingConnectionPromise = promise
            }

            // If service exists, use it directly
            val service = wireguardService
            if (service != null) {
                // This path hands the config object straight to the bound service.
                service.connectWithConfig(wgConfig)
            } else {
                // Fall back to starting the service with the serialized config
                val intent = Intent(appContext.reactContext, WireGuardService::class.java).apply {
                    // Without a bound service, the config travels as a JSON string extra on the
                    // start intent.
                    action = WireGuardService.ACTION_CONNECT
                    putExtra(
                        WireGuardService.EXTRA_CONFIG,
                        wgConfig.toJson(),
                    )
                }
                appContext.reactContext?.startService(intent)
            }

            // Add timeout protection for pending connection
            moduleScope.launch {
                // After 30000 ms the promise is rejected, unless it was already settled or
                // replaced.
                delay(30000) // 30 seconds timeout
                synchronized(connectionLock) {
                    // The check is by equality with this call's promise, so the timeout only fires
                    // if this attempt is still the pending one; if the state listener settled it,
                    // or a newer connect replaced it, this does nothing.
                    if (pendingConnectionPromise == promise) {
                        VpnLog.e("WireGuardModule", "Connection timeout after 30 seconds")
                        promise.reject("CONNECTION_TIMEOUT", "Connection timed out after 30 seconds", null)
                        pendingConnectionPromise = null
                    }
                }
            }

        } catch (e: Exception) {
            // Clears whatever promise is pending, which may be the one stored above for this call.
            // The caller is then rejected with CONNECT_ERROR.
            synchronized(connectionLock) {
                pendingConnectionPromise = null
            }
            promise.reject("CONNECT_ERROR", "Failed to start VPN: ${e.message}", e)
        }
    }

    companion object {
        /**
         * Must match the request code checked in OnActivityResult.
         */
        const val VPN_PERMISSION_REQUEST = 1001
    }
}
