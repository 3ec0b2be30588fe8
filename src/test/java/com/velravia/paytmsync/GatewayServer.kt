/*
 * Plays the gateway on a MockWebServer: the app's WebSocket connects to /companion-ws, and
 * whatever the gateway receives lands in blocking queues that tests poll with timeouts. refuse and
 * handshakeDelayMs are volatile because the test thread sets them while server threads read them.
 */
package com.velravia.paytmsync

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject

/** The gateway's side in tests: upgrades /companion-ws, keeps what the app sends, answers other calls with 200. */
class GatewayServer {
    /**
     * Server threads fill these queues and the test thread drains them; LinkedBlockingQueue makes
     * that hand-off thread-safe.
     */
    val sockets = LinkedBlockingQueue<WebSocket>()
    val messages = LinkedBlockingQueue<JSONObject>()
    val closeReasons = LinkedBlockingQueue<String>()
    val posts = LinkedBlockingQueue<RecordedRequest>()
    /** While set, the upgrade is refused, so that the app's connection fails. */
    @Volatile var refuse = false
    @Volatile var handshakeDelayMs = 0L
    val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                // Any other path, such as the link-dispatch POST, is recorded and answered with an
                // empty 200.
                if (!request.path!!.startsWith("/companion-ws")) return MockResponse().also { posts.add(request) }
                // The 503 makes the app's WebSocket handshake fail, which the reconnect test uses
                // to force a retry.
                if (refuse) return MockResponse().setResponseCode(503)
                // The delay holds back the upgrade's response headers, leaving the app in its
                // handshake for that long.
                return MockResponse().setHeadersDelay(handshakeDelayMs, TimeUnit.MILLISECONDS).withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
                    override fun onMessage(webSocket: WebSocket, text: String) { messages.add(JSONObject(text)) }
                    // Records the app's close reason and answers with a normal 1000 close, which
                    // completes the closing handshake.
                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        closeReasons.add(reason)
                        webSocket.close(1000, null)
                    }
                })
            }
        }
    }

    /**
     * Waits up to 10 s for the next opened socket; each socket can be taken only once.
     */
    fun socket(): WebSocket = sockets.poll(10, TimeUnit.SECONDS) ?: error("the app did not connect")

    /**
     * Drops messages of other types until one of this type arrives, so a PONG ahead of an AUTH is
     * lost; fails once 10 s pass with no message at all.
     */
    fun next(type: String): JSONObject {
        while (true) {
            val message = messages.poll(10, TimeUnit.SECONDS) ?: error("no $type came")
            if (message.getString("type") == type) return message
        }
    }
}
