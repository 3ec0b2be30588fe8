/*
 * Runs the companion client end to end against GatewayServer as the gateway and a MockWebServer as
 * the dashboard: pairing and AUTH, PING telemetry, TASK handling with de-duplication and link
 * dispatch, and reconnect and close behavior. The tests observe only through the gateway's queues,
 * the client's status flows, ShadowLog and the dashboard's request log, always polling against a
 * deadline because everything happens on background threads.
 */
package com.velravia.paytmsync.data

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import androidx.test.core.app.ApplicationProvider
import com.velravia.paytmsync.GatewayServer
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class CompanionWebSocketClientTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = AppPreferences(context)
    private val gateway = GatewayServer()
    /**
     * Only the exact cookie sid=s1 is accepted and anything else gets 401, which is how an expired
     * session is produced.
     */
    private val paytm = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = when {
                request.getHeader("Cookie") != "sid=s1" -> MockResponse().setResponseCode(401)
                request.path == "/api/payment-links" -> MockResponse().setBody(
                    """{"linkId":"L1","shortUrl":"https://p.test/L1","amount":150.5,"expiryDate":"2027-01-01","mid":"MID42"}""")
                else -> MockResponse().setBody("""{"orderId":"PO1","deepLink":"upi://pay?pa=m@paytm&am=150.5"}""")
            }
        }
    }

    /**
     * The client is a single object, so stopping it after each test keeps one test's connection
     * away from the next test's servers.
     */
    @After fun stop() {
        CompanionWebSocketClient.stop()
        gateway.server.shutdown()
        paytm.shutdown()
    }

    private fun connect() {
        prefs.serverUrl = gateway.server.url("/").toString()
        prefs.pairingToken = "tok-1"
        // start is called after both settings are saved, so the dial uses this gateway and token.
        CompanionWebSocketClient.start(context, prefs)
    }

    /**
     * Polls every 20 ms until done or the deadline; the failure text is built only when the check
     * fails, so it shows the latest state.
     */
    private fun await(timeoutMs: Long, failure: () -> String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end, failure)
            Thread.sleep(20)
        }
    }

    private fun awaitStatus(message: String) = await(10_000, { "status stayed ${CompanionWebSocketClient.statusMessage.value}" }) {
        CompanionWebSocketClient.statusMessage.value == message
    }

    @Test fun pairsWithTokenAndAuthenticates() {
        prefs.merchantName = "Asha Stores"
        // The first start has no server URL or token, so the waiting status must show before any
        // connection is made.
        CompanionWebSocketClient.start(context, prefs)
        awaitStatus("Waiting for Pairing Token")
        // A second start with the settings in place must make the client dial.
        connect()
        val socket = gateway.socket()
        // The token travels in the upgrade's query string as well as in the AUTH message.
        assertEquals("/companion-ws?token=tok-1", gateway.server.takeRequest().path)
        val auth = gateway.next("AUTH")
        assertEquals("tok-1", auth.getString("pairingToken"))
        assertEquals("Asha Stores", auth.getJSONObject("clientInfo").getString("merchantName"))
        assertEquals("Android", auth.getJSONObject("clientInfo").getString("platform"))
        awaitStatus("Connected & Ready")
        assertEquals(WsConnectionStatus.CONNECTED, CompanionWebSocketClient.connectionStatus.value)
        // AUTH_OK is sent after the status already reads connected, so that status does not wait
        // for it; only the log line shows that it was handled.
        socket.send("""{"type":"AUTH_OK"}""")
        await(5_000, { "AUTH_OK not logged" }) {
            ShadowLog.getLogsForTag("PaytmSync").any { it.msg.contains("Gateway authenticated device") }
        }
    }

    @Test fun answersPingWithTelemetry() {
        // Level 90 of scale 200 is 45 percent, the value expected below, so the reply must scale
        // level by scale rather than send the raw level.
        context.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, 90).putExtra(BatteryManager.EXTRA_SCALE, 200)
            .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING))
        val cm = context.getSystemService(ConnectivityManager::class.java)!!
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // The active network is made to report the Wi-Fi transport, which NetworkMonitor labels
        // WIFI.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        connect()
        gateway.socket().send("""{"type":"PING"}""")
        val pong = gateway.next("PONG")
        assertEquals(45, pong.getInt("battery"))
        assertTrue(pong.getBoolean("charging"))
        assertEquals("WIFI", pong.getString("network"))
    }

    @Test fun taskGetsLinkOnceAndFailsWithoutSession() {
        prefs.paytmDashboardUrl = paytm.url("/").toString()
        prefs.paytmSession = "sid=s1"
        connect()
        val socket = gateway.socket()
        val task = """{"type":"TASK","task":{"taskId":"t-1","amount":150.5,"orderId":"ORD-1","note":"Tea"}}"""
        // The same TASK is sent twice, yet only one TASK_RESULT and one link are expected for
        // taskId t-1.
        socket.send(task)
        socket.send(task)
        val result = gateway.next("TASK_RESULT")
        assertEquals("t-1", result.getString("taskId"))
        val link = result.getJSONObject("result")
        assertTrue(link.getBoolean("success"))
        assertEquals("https://p.test/L1", link.getString("shortUrl"))
        assertEquals("PO1", link.getString("intentOrderId"))
        assertEquals("tez://upi/pay?pa=m@paytm&am=150.5", link.getJSONObject("intents").getString("gpay"))
        // takeRequest returns the first dashboard request, the link creation, whose body carries
        // the order id.
        assertEquals("ORD-1", JSONObject(paytm.takeRequest().body.readUtf8()).getString("orderId"))
        // After a successful link the client also POSTs the short URL to the gateway's
        // link-dispatch path.
        val post = gateway.posts.poll(10, TimeUnit.SECONDS)!!
        assertEquals("/api/companion-app/link-dispatch", post.path)
        assertEquals("https://p.test/L1", JSONObject(post.body.readUtf8()).getString("shortUrl"))

        // With the session cleared, the next task fails before any dashboard call.
        prefs.paytmSession = ""
        socket.send("""{"type":"TASK","task":{"taskId":"t-2","amount":20,"orderId":"ORD-2"}}""")
        val failed = gateway.next("TASK_RESULT")
        assertEquals("t-2", failed.getString("taskId")) // the repeated t-1 got no second result
        assertFalse(failed.getJSONObject("result").getBoolean("success"))
        assertEquals("Not logged in to Paytm for Business", failed.getJSONObject("result").getString("error"))
        // Two requests are one link creation and one intent call: none for the duplicate t-1 and
        // none for the signed-out t-2.
        assertEquals(2, paytm.requestCount)
        // Both the successful and the failed task are recorded, newest first.
        assertEquals(listOf("ORD-2", "ORD-1"), RecentOrdersManager.orders.value.take(2).map { it.orderId })
    }

    @Test fun paytmRefusalIsAFailedResult() {
        prefs.paytmDashboardUrl = paytm.url("/").toString()
        prefs.paytmSession = "sid=expired"
        // Called directly, without the client: the unknown cookie gets 401, which
        // createLinkWithIntents reports as a result instead of throwing.
        val result = PaytmLinkGenerator.createLinkWithIntents(10.0, "ORD-3", "Order ORD-3", prefs)
        assertFalse(result.success)
        assertEquals("Paytm answered HTTP 401", result.error)
        assertNull(result.shortUrl)
    }

    @Test fun reconnectsAfterFailureAndCloseAndClosesOnStop() {
        // The first handshake is refused with 503, so the connection fails and a retry must
        // follow.
        gateway.refuse = true
        connect()
        // Waits until the refused dial has reached the server.
        gateway.server.takeRequest()
        awaitStatus("Reconnecting...")
        gateway.refuse = false
        val failed = System.currentTimeMillis()
        val socket = gateway.socket()
        // At least 1.4 s must pass between the failure and the next socket, so the retry is
        // delayed and not immediate.
        assertTrue(System.currentTimeMillis() - failed >= 1_400) // dialled again after the backoff's wait
        awaitStatus("Connected & Ready")
        // A normal close from the gateway's side must lead to the closed status.
        socket.close(1000, "bye")
        awaitStatus("Gateway Connection Closed")
        // Leaves time for the close callbacks to finish before the forced dial.
        Thread.sleep(200)
        val forced = System.currentTimeMillis()
        CompanionWebSocketClient.forceReconnect()
        gateway.socket()
        // forceReconnect must dial within 1 s, unlike the delayed retry measured above.
        assertTrue(System.currentTimeMillis() - forced < 1_000)
        awaitStatus("Connected & Ready")
        gateway.closeReasons.clear() // the answer to "bye"
        CompanionWebSocketClient.stop()
        // stop must close the open socket with the reason App closed.
        assertEquals("App closed", gateway.closeReasons.poll(10, TimeUnit.SECONDS))
        awaitStatus("Gateway Connection Closed") // the old socket's last callback, which clears activeWebSocket

        // The next upgrade is held back for 1 s, so stop can be called while the handshake is
        // still pending.
        gateway.handshakeDelayMs = 1_000
        val dials = gateway.server.requestCount
        CompanionWebSocketClient.start(context, prefs)
        await(10_000, { "no dial" }) { gateway.server.requestCount > dials }
        Thread.sleep(200) // so newWebSocket() has surely returned; the gateway holds its answer for 1 s
        // Even a socket still in its handshake must end with the reason App closed once it opens.
        CompanionWebSocketClient.stop() // while the handshake is still under way
        assertEquals("App closed", gateway.closeReasons.poll(10, TimeUnit.SECONDS))
    }
}
