/*
 * Keeps one WebSocket to the server open and reconnects it after it drops. start() stores the
 * listener and connects, and stop() marks the close as user-driven so no further reconnect is
 * scheduled. OkHttp callbacks parse text frames as JSON and pass them to the listener. Failures
 * and server closes go to scheduleReconnect, which, under the object's lock, allows one pending
 * timer at a time. Backoff grows from retries, which onOpen resets.
 */
package com.lansazo.app.core

import android.util.Log
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.pow
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class RealtimeClient(
    private val settings: AppSettings,
    private val session: SessionStore,
    private val client: OkHttpClient = defaultClient()
) {

    interface Listener {
        fun onOpen()
        fun onMessage(message: JSONObject)
        fun onClosed(reconnecting: Boolean)
    }

    /**
     * Replaced on each connect() and cleared by stop(); scheduleReconnect compares callback
     * sockets against it to drop events from stale sockets.
     */
    private var webSocket: WebSocket? = null
    private var listener: Listener? = null
    private var closedByUser = false
    private var reconnectTimer: Timer? = null
    private var retries = 0

    /**
     * True as soon as connect() creates a socket, before onOpen, and stays true until stop()
     * clears it.
     */
    val isConnected: Boolean get() = webSocket != null

    @Synchronized
    fun start(listener: Listener) {
        this.listener = listener
        closedByUser = false
        connect()
    }

    @Synchronized
    fun stop() {
        // Set before closing so that the onClosed callback for this socket does not schedule a
        // reconnect.
        closedByUser = true
        reconnectTimer?.cancel()
        reconnectTimer = null
        // Code 1000 is a normal closure; nulling the field afterwards makes any late callback from
        // this socket fail the identity check.
        webSocket?.close(1000, "bye")
        webSocket = null
    }

    fun send(message: JSONObject): Boolean {
        // Without a socket it returns false; otherwise it returns OkHttp's answer, which is false
        // when the socket is closing or its outgoing queue is full.
        val ws = webSocket ?: return false
        return ws.send(message.toString())
    }

    private fun connect() {
        val request = Request.Builder().url(webSocketUrl()).apply {
            val cookie = session.cookieHeader()
            // The session cookie is attached only when a token exists, so an anonymous connect
            // sends no Cookie header.
            if (cookie.isNotEmpty()) header("Cookie", cookie)
        }.build()

        webSocket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A successful open resets the backoff, so the next drop waits about one second
                // again.
                retries = 0
                listener?.onOpen()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text frames that are not valid JSON objects are dropped without notifying the
                // listener.
                val obj = runCatching { JSONObject(text) }.getOrNull() ?: return
                listener?.onMessage(obj)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.w(TAG, "WS error: ${t.message}")
                scheduleReconnect(webSocket)
            }

            // The close that the server starts is answered, so that onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                if (!closedByUser) scheduleReconnect(webSocket)
            }
        })
    }

    @Synchronized
    private fun scheduleReconnect(socket: WebSocket) {
        // Only one reconnect may be pending. Failures that arrive before the timer fires are
        // ignored, and nothing is scheduled after stop() or for a socket that is no longer current.
        if (closedByUser || reconnectTimer != null || socket !== webSocket) return
        // Backoff exponencial 1s→30s + jitter.
        val base = (RECONNECT_MIN * 2.0.pow(retries)).toLong().coerceAtMost(RECONNECT_MAX)
        // Jitter adds 0 to 399 ms. For example, with retries at 3 the base is 8000 ms; at 5, 32000
        // is capped to 30000.
        val jitter = (Math.random() * 400).toLong()
        val delay = base + jitter
        retries++
        listener?.onClosed(true)
        // A daemon timer, so a pending retry does not keep the process alive.
        val timer = Timer("talkies-ws-reconnect", true).also {
            it.schedule(object : TimerTask() {
                override fun run() = synchronized(this@RealtimeClient) {
                    // The timer's thread ends with this task; a timer that stop() has cancelled
                    // connects nothing.
                    it.cancel()
                    if (reconnectTimer !== it) return
                    reconnectTimer = null
                    if (!closedByUser) connect()
                }
            }, delay)
        }
        reconnectTimer = timer
    }

    private fun webSocketUrl(): String {
        val base = settings.baseUrl
        val ws = when {
            base.startsWith("https://") -> "wss://" + base.removePrefix("https://")
            base.startsWith("http://") -> "ws://" + base.removePrefix("http://")
            else -> "wss://$base"
        }
        return "$ws/ws"
    }

    companion object {
        private const val TAG = "Realtime"
        private const val RECONNECT_MIN = 1_000L
        private const val RECONNECT_MAX = 30_000L

        /**
         * A read timeout of 0 keeps an idle socket open, and the 25 s ping lets OkHttp detect a
         * dead connection and report it through onFailure.
         */
        fun defaultClient(): OkHttpClient =
            OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .pingInterval(25, TimeUnit.SECONDS)
                .build()
    }
}
