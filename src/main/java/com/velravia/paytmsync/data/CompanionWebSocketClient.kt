/*
 * Keeps one long-lived WebSocket open to a gateway for as long as the client runs, and reconnects
 * after each close or failure with a growing, jittered delay. start launches a single IO loop.
 * Each round it re-reads the pairing token and server URL from prefs, builds the socket URL, opens
 * the socket and suspends until the listener reports a close or failure. It then waits out the
 * backoff, which forceReconnect can cut short. The listener authenticates on open and passes each
 * text frame to handleIncomingMessage, which answers PING with battery and network telemetry and
 * turns TASK frames into Paytm links that are recorded locally and reported back over both the
 * socket and HTTP. Progress is published through two StateFlows, and stop ends both the loop and
 * the socket.
 */
package com.velravia.paytmsync.data

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import com.velravia.paytmsync.util.NetworkMonitor
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Resilient WebSocket client.
 * Connects to the gateway (WSS / WS), authenticates, answers PING with device telemetry,
 * and generates Paytm links for tasks received over the WebSocket.
 */
object CompanionWebSocketClient {

    /**
     * Task IDs already handled, used to drop repeated TASK frames. mutableSetOf gives an
     * insertion-ordered LinkedHashSet, so the first element is the oldest ID, which the size cap
     * relies on. The synchronized wrapper is needed because message handlers run in parallel
     * coroutines.
     */
    private val processedTaskIds = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Guards start so that only one reconnect loop exists. stop clears it so that the loop exits
     * at its next check.
     */
    private val isRunning = AtomicBoolean(false)
    private var clientJob: Job? = null
    /**
     * Set both when the socket is created and again in onOpen, and cleared on close or failure.
     * stop reads it to close the current connection.
     */
    private var activeWebSocket: WebSocket? = null

    // Reconnect backoff
    private var currentBackoffMs = 2000L // Start dial delay
    /**
     * Stored on every start call, even when the loop is already running. getDeviceTelemetry falls
     * back to placeholder values while it is still null.
     */
    private var appContext: Context? = null
    /**
     * Exists only while the loop is inside its backoff wait. Completing it ends that wait at once,
     * and it is null at all other times.
     */
    private var reconnectTrigger: CompletableDeferred<Unit>? = null

    /**
     * Does nothing while connected. Otherwise it lowers the backoff and wakes the loop if it is
     * waiting. The wait already in progress was computed from the older value, so the lowered 1500
     * ms applies to the next failed attempt (1500–2499 ms, then 2400 as the base after that).
     */
    fun forceReconnect() {
        if (_connectionStatus.value != WsConnectionStatus.CONNECTED) {
            // Wake the backoff wait so the loop reconnects immediately
            currentBackoffMs = 1500L // reset backoff to quick retry
            // When the loop is not in a backoff wait, the trigger is null and only the backoff
            // reset takes effect.
            reconnectTrigger?.complete(Unit)
        }
    }

    private val _connectionStatus = MutableStateFlow(WsConnectionStatus.DISCONNECTED)
    val connectionStatus: StateFlow<WsConnectionStatus> = _connectionStatus.asStateFlow()

    private val _statusMessage = MutableStateFlow("Offline")
    val statusMessage: StateFlow<String> = _statusMessage.asStateFlow()

    /**
     * Shared by every connection attempt. OkHttp sends a ping frame every 15 s and fails the
     * socket through onFailure if the pong does not arrive. With the read timeout at 0, a quiet
     * but healthy socket is never dropped.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .pingInterval(15, TimeUnit.SECONDS)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(0, TimeUnit.MILLISECONDS) // no read timeouts for long-lived pipes
        .build()

    /**
     * Safe to call repeatedly: later calls only refresh appContext. prefs is captured by the loop
     * and by each listener, so changes to the token or URL take effect on the next connection
     * round.
     */
    fun start(context: Context, prefs: AppPreferences) {
        appContext = context.applicationContext
        if (isRunning.compareAndSet(false, true)) {
            clientJob = CoroutineScope(Dispatchers.IO).launch {
                SyncManager.log("[CompanionWS] Resilient WebSocket client initialized")

                // The loop ends on cancellation from stop or when isRunning is cleared. Every pass
                // either polls for credentials or makes one connection attempt followed by a
                // backoff wait.
                while (isActive && isRunning.get()) {
                    try {
                        // Read fresh every round, so a newly paired token is picked up without
                        // restarting the client.
                        val pairingToken = prefs.pairingToken.trim()
                        val serverUrl = prefs.serverUrl.trim().trimEnd('/')

                        if (pairingToken.isNotEmpty() && serverUrl.isNotEmpty()) {
                            _connectionStatus.value = WsConnectionStatus.CONNECTING
                            _statusMessage.value = "Connecting to Gateway..."

                            // Derive ws scheme
                            val wsUrl = if (serverUrl.startsWith("https://")) {
                                serverUrl.replaceFirst("https://", "wss://") + "/companion-ws?token=$pairingToken"
                            } else if (serverUrl.startsWith("http://")) {
                                serverUrl.replaceFirst("http://", "ws://") + "/companion-ws?token=$pairingToken"
                            } else {
                                "wss://$serverUrl/companion-ws?token=$pairingToken"
                            }

                            val request = Request.Builder().url(wsUrl).build()

                            // Wait until the socket closes or fails to retry the loop
                            val connectionClosed = CompletableDeferred<Unit>()

                            // The callbacks run on OkHttp's threads, not in this coroutine. The
                            // loop waits on connectionClosed so that one of them can signal the
                            // end of the connection.
                            val wsListener = object : WebSocketListener() {
                                override fun onOpen(webSocket: WebSocket, response: Response) {
                                    activeWebSocket = webSocket
                                    // Resetting the backoff here means a connection that opened
                                    // and later drops is retried after about 2–3 s, not after the
                                    // grown delay.
                                    _connectionStatus.value = WsConnectionStatus.CONNECTED
                                    _statusMessage.value = "Connected & Ready"
                                    currentBackoffMs = 2000L // Reset backoff on successful connect
                                    SyncManager.log("[CompanionWS] Connected to LinkBridge Gateway (24/7 Node)")

                                    // Send Authentication handshake
                                    val authPayload = JSONObject().apply {
                                        // The first frame on every new socket. The gateway answers
                                        // with AUTH_OK, which is only logged.
                                        put("type", "AUTH")
                                        put("pairingToken", pairingToken)
                                        put("clientInfo", JSONObject().apply {
                                            put("app", "LinkBridge Paytm Connect")
                                            put("platform", "Android")
                                            put("device", Build.MANUFACTURER + " " + Build.MODEL)
                                            put("androidVersion", Build.VERSION.RELEASE)
                                            put("merchantName", prefs.merchantName)
                                            put("merchantMid", prefs.merchantMid)
                                            
                                            // Report initial status telemetry
                                            val (bat, chg, net) = getDeviceTelemetry()
                                            // The telemetry values can be -1, false or "UNKNOWN"
                                            // when the context or the battery data is not
                                            // available.
                                            put("battery", bat)
                                            put("charging", chg)
                                            put("network", net)
                                        })
                                    }
                                    webSocket.send(authPayload.toString())
                                }

                                override fun onMessage(webSocket: WebSocket, text: String) {
                                    // Returns right away, because handling happens in a new
                                    // coroutine, so slow link generation does not block OkHttp's
                                    // reader thread.
                                    handleIncomingMessage(text, webSocket, prefs, serverUrl, pairingToken)
                                }

                                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                                    // Answers the peer's close frame with a normal-closure code so
                                    // that the close handshake can finish.
                                    webSocket.close(1000, null)
                                    _connectionStatus.value = WsConnectionStatus.DISCONNECTED
                                    _statusMessage.value = "Gateway Connection Closed"
                                    activeWebSocket = null
                                    // onClosing and onFailure can both fire for one socket. A
                                    // second complete on the same deferred has no effect.
                                    connectionClosed.complete(Unit)
                                }

                                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                                    _connectionStatus.value = WsConnectionStatus.DISCONNECTED
                                    _statusMessage.value = "Reconnecting..."
                                    SyncManager.log("[CompanionWS] Connection notice: ${t.message ?: "network fluctuation"}")
                                    activeWebSocket = null
                                    connectionClosed.complete(Unit)
                                }
                            }

                            // newWebSocket returns before the connection is made. The loop then
                            // suspends on connectionClosed until a listener callback completes it.
                            activeWebSocket = okHttpClient.newWebSocket(request, wsListener)

                            // Idle here until closed or fail
                            connectionClosed.await()
                        } else {
                            // With no token or URL, the loop polls every 3 s. The continue skips
                            // the backoff wait and does not grow the delay.
                            _connectionStatus.value = WsConnectionStatus.DISCONNECTED
                            _statusMessage.value = "Waiting for Pairing Token"
                            delay(3000)
                            // Poll again without backoff
                            continue
                        }
                    } catch (e: CancellationException) {
                        // This catch comes before the general Exception branch, so cancellation
                        // from stop() leaves the loop instead of being logged as a connection
                        // error.
                        break
                    } catch (e: Exception) {
                        // An exception thrown while setting up a connection is reported, and the
                        // loop still goes on to the backoff wait below.
                        SyncManager.log("[CompanionWS] Error: ${e.message ?: "unknown"}")
                        _connectionStatus.value = WsConnectionStatus.DISCONNECTED
                        _statusMessage.value = "Connection error: ${e.message ?: "unknown"}"
                    }

                        // Calculate dial-back delay with soft jitter
                        val waitTime = currentBackoffMs + Random.nextLong(0, 1000)
                        // The wait just computed is the old backoff plus 0–999 ms of jitter. The
                        // base then grows by 1.6×: 2000, 3200, 5120, 8192, 13107, 20971, and then
                        // the 25000 cap.
                        currentBackoffMs = (currentBackoffMs * 1.6).toLong().coerceAtMost(25000) // Cap dial-backs at ~25s
                        
                        // forceReconnect() can cut the wait short through this trigger
                        val trigger = CompletableDeferred<Unit>()
                        // Published only for the length of the wait, so forceReconnect can finish
                        // it early. withTimeoutOrNull returns null when the full delay passes.
                        reconnectTrigger = trigger
                        withTimeoutOrNull(waitTime) {
                            trigger.await()
                        }
                        reconnectTrigger = null
                    }
              }
        }
    }

    /**
     * isRunning is cleared first so that the loop will not start another round. Cancelling the job
     * also ends a pending await or backoff wait.
     */
    fun stop() {
        isRunning.set(false)
        try {
            // close can throw on a socket that is already closed or failed, and that error is
            // deliberately ignored.
            activeWebSocket?.close(1000, "App closed")
        } catch (e: Exception) {}
        activeWebSocket = null
        clientJob?.cancel()
        clientJob = null
    }

    /**
     * Returns the battery percent (or -1), whether the device is charging, and the network type.
     * When start has not yet stored a context, it returns (-1, false, "UNKNOWN").
     */
    private fun getDeviceTelemetry(): Triple<Int, Boolean, String> {
        val ctx = appContext ?: return Triple(-1, false, "UNKNOWN")
        var batteryPct = -1
        var isCharging = false
        try {
            val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // its last Intent without installing any listener.
            val batteryStatus: Intent? = ctx.registerReceiver(null, ifilter)
            val level: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            if (level != -1 && scale != -1) {
                // The level is scaled to a percentage. For example, level 3 with scale 4 gives
                // 3*100/4.0 = 75, and level 45 with scale 100 gives 45.
                batteryPct = (level * 100 / scale.toFloat()).toInt()
            }
            val status: Int = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
            // A full battery counts as charging, since it normally means the device is still on
            // power.
            isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        } catch (e: Exception) {}

        val netType = NetworkMonitor.getNetworkType(ctx)
        return Triple(batteryPct, isCharging, netType)
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    // Client for the HTTP fallback of task results
    private val httpFallbackClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Each frame gets its own IO coroutine, so several frames can be handled at once and may
     * finish out of order. Malformed JSON, and any other error, is caught and logged at the
     * bottom.
     */
    private fun handleIncomingMessage(rawMessage: String, webSocket: WebSocket, prefs: AppPreferences, serverUrl: String, pairingToken: String) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val json = JSONObject(rawMessage)
                val type = json.optString("type")

                if (type == "PING") {
                    // Report device health telemetry (Battery, Charging status, Network)
                    val (bat, chg, net) = getDeviceTelemetry()
                    val pong = JSONObject().apply {
                        put("type", "PONG")
                        put("time", System.currentTimeMillis())
                        put("battery", bat)
                        put("charging", chg)
                        put("network", net)
                    }
                    // The PONG goes back on the same socket that delivered the PING, not through
                    // activeWebSocket.
                    webSocket.send(pong.toString())
                } else if (type == "AUTH_OK") {
                    SyncManager.log("[CompanionWS] Gateway authenticated device")
                } else if (type == "TASK") {
                    // A TASK frame without a task object is ignored silently.
                    val taskObj = json.optJSONObject("task") ?: return@launch
                    val taskId = taskObj.optString("taskId")
                    
                    // add returns false when the ID is already present, which marks a duplicate.
                    // Tasks with an empty taskId skip this check and are always processed.
                    if (taskId.isNotEmpty() && !processedTaskIds.add(taskId)) {
                        SyncManager.log("[CompanionWS] Skipping duplicate task ($taskId)")
                        return@launch
                    }
                    // Evicts one of the oldest IDs once the set holds more than 200, so it stays
                    // near that size. Getting the first element iterates the set, which must be
                    // synchronized on the wrapper.
                    if (processedTaskIds.size > 200) {
                        val first = synchronized(processedTaskIds) { processedTaskIds.firstOrNull() }
                        if (first != null) processedTaskIds.remove(first)
                    }

                    // Missing fields fall back to an amount of 0.0, an empty orderId, and a note
                    // of "Order " plus the orderId. The fallback note applies only when the note
                    // key is absent.
                    val amount = taskObj.optDouble("amount", 0.0)
                    val orderId = taskObj.optString("orderId")
                    val note = taskObj.optString("note", "Order $orderId")

                    SyncManager.log("[CompanionWS] Incoming payment order via WS: ₹$amount | ID: $orderId")
                    
                    // Generate the payment link
                    val result = PaytmLinkGenerator.createLinkWithIntents(amount, orderId, note, prefs)
                    
                    // Record the order locally
                    RecentOrdersManager.addOrder(
                        RecentOrder(
                            orderId = orderId,
                            amount = amount,
                            description = note,
                            shortUrl = result.shortUrl ?: "",
                            createdAt = System.currentTimeMillis(),
                            isSuccess = result.success,
                            error = result.error
                        )
                    )
                    
                    // Send the result back over the WebSocket
                    val resultPayload = JSONObject().apply {
                        // The result carries the pairing token and taskId so the gateway can match
                        // the reply to its task.
                        put("type", "TASK_RESULT")
                        put("taskId", taskId)
                        put("pairingToken", pairingToken)
                        put("result", JSONObject().apply {
                            put("success", result.success)
                            put("shortUrl", result.shortUrl)
                            put("longUrl", result.longUrl)
                            put("linkId", result.linkId)
                            put("amount", result.amount)
                            put("description", result.description)
                            put("expiryDate", result.expiryDate)
                            put("merchantName", result.merchantName)
                            put("mid", result.mid)
                            put("intentOrderId", result.intentOrderId)
                            put("rawDeepLink", result.rawDeepLink)
                            // The intents object is included only when the generator returned at
                            // least one intent entry.
                            if (result.intents.isNotEmpty()) {
                                val intentsObj = JSONObject()
                                result.intents.forEach { (k, v) -> intentsObj.put(k, v) }
                                put("intents", intentsObj)
                            }
                            put("durationMs", result.durationMs)
                            if (!result.error.isNullOrEmpty()) put("error", result.error)
                        })
                    }
                    // send returns false when the socket is closing or already closed. The result
                    // is still posted over HTTP below.
                    val sentOverWs = webSocket.send(resultPayload.toString())
                    SyncManager.log("[CompanionWS] Dispatched link result via WebSocket (sent=$sentOverWs)")
                    
                    // Also post the result over HTTP in case the WebSocket delivery is lost
                    try {
                        // The HTTP post carries the same fields as the WebSocket result, flattened
                        // to top level with no type wrapper, so the same taskId can arrive through
                        // both channels.
                        val callbackUrl = "$serverUrl/api/companion-app/link-dispatch"
                        val callbackObj = JSONObject().apply {
                            put("taskId", taskId)
                            put("pairingToken", pairingToken)
                            put("success", result.success)
                            put("shortUrl", result.shortUrl)
                            put("longUrl", result.longUrl)
                            put("linkId", result.linkId)
                            put("amount", result.amount)
                            put("description", result.description)
                            put("expiryDate", result.expiryDate)
                            put("merchantName", result.merchantName)
                            put("mid", result.mid)
                            put("intentOrderId", result.intentOrderId)
                            put("rawDeepLink", result.rawDeepLink)
                            if (result.intents.isNotEmpty()) {
                                val intentsObj = JSONObject()
                                result.intents.forEach { (k, v) -> intentsObj.put(k, v) }
                                put("intents", intentsObj)
                            }
                            put("durationMs", result.durationMs)
                            if (!result.error.isNullOrEmpty()) put("error", result.error)
                        }
                        val callbackRequest = Request.Builder()
                            .url(callbackUrl)
                            .post(callbackObj.toString().toRequestBody(jsonMediaType))
                            .header("Content-Type", "application/json")
                            .build()
                        
                        // execute blocks this IO coroutine until the reply arrives or the 10 s
                        // timeouts expire. The response is closed without being read, and a
                        // failure is ignored.
                        httpFallbackClient.newCall(callbackRequest).execute().close()
                    } catch (err: Exception) {
                        // Ignored; the WebSocket is the primary channel
                    }
                }
            } catch (e: Exception) {
                // Covers JSON parse errors and any exception from link generation or order
                // recording. Once an error is caught here, no result is sent for that frame.
                SyncManager.log("[CompanionWS] Error handling message: ${e.message ?: "unknown"}")
            }
        }
    }
}
