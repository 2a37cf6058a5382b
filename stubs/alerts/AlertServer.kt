/*
 * Stand-in for the alert server at alerts.example, which can't be had here: a small working
 * replacement on okhttp's mockwebserver, on 127.0.0.1. It holds the current alert,
 * {"id", "title", "data": [areas]}.
 * - GET /api/latestAlerts?deviceId=… answers it as JSON, or 404 when there is none.
 * - /ws/ upgrades to a WebSocket that gets the current alert when it connects and each alert
 *   raised after that.
 * - An operator raises an alert by POSTing its JSON to /api/latestAlerts and clears it with DELETE.
 */
package alerts

import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class AlertServer : Dispatcher() {
    private val server = MockWebServer().also { it.setDispatcher(this) }
    private val sockets = CopyOnWriteArrayList<WebSocket>()
    @Volatile private var current: String? = null

    /** The base the app's `alerts.server` setting takes. */
    val url get() = "http://127.0.0.1:${server.port}"

    fun start(port: Int) = apply { server.start(InetAddress.getByName("127.0.0.1"), port) }

    fun stop() = server.shutdown()

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.path.substringBefore('?')
        return when {
            path == "/ws/" -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    sockets += webSocket
                    current?.let { webSocket.send(it) }
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    sockets -= webSocket
                    webSocket.close(code, null)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    sockets -= webSocket
                }
            })
            path != "/api/latestAlerts" -> MockResponse().setResponseCode(404)
            request.method == "POST" -> {
                val alert = request.body.readUtf8()
                current = alert
                sockets.forEach { it.send(alert) }
                MockResponse()
            }
            request.method == "DELETE" -> MockResponse().also { current = null }
            else -> current?.let { MockResponse().setHeader("Content-Type", "application/json").setBody(it) }
                ?: MockResponse().setResponseCode(404)
        }
    }

    companion object {
        /** Runs the stand-in on the port given as the first argument (8080 if none) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = AlertServer().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Alert server stand-in on ${server.url}: POST an alert's JSON to ${server.url}/api/latestAlerts, DELETE it to clear")
            Thread.currentThread().join()
        }
    }
}
