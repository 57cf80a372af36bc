/*
 * Connects to a relay server over an OkHttp WebSocket, joins a room once the socket opens, and
 * passes incoming messages to a Listener. Text messages are parsed as JSON and routed by their
 * type field, while binary messages go straight to onFrame. All send methods share the socket
 * field. While it is null (before connect or after close) they return false or do nothing. Binary
 * payloads are tagged with a leading type byte, and frames and audio are refused while OkHttp's
 * outgoing queue is above a byte limit.
 */
package com.ralderio.app

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import javax.net.SocketFactory

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

import okio.ByteString
import okio.ByteString.Companion.toByteString

import org.json.JSONObject

import java.net.InetAddress
import java.net.Socket

/**
 * Each instance builds its own OkHttpClient. Room, role, token, privacy flag and title are fixed
 * at construction and are read only when the join message is built.
 */
class RelayClient(
    private val serverUrl: String,
    private val room: String,
    private val role: String,
    private val listener: Listener,
    private val token: String? = null,
    private val privateRoom: Boolean = false,
    private val title: String = "",
) {
    /**
     * Apart from onConnecting, which runs on the thread calling connect, these are called from
     * OkHttp's WebSocket callbacks, not the main thread.
     */
    interface Listener {
        fun onConnecting()
        fun onConnected(room: String)
        fun onFrame(bytes: ByteArray)
        fun onControl(type: String, json: JSONObject)
        fun onClosed(reason: String)
        /**
         * Receives both transport errors and a server-sent error message, so it can fire without a
         * following onClosed.
         */
        fun onFailure(message: String)
    }

    /**
     * Wraps the platform default factory so that every socket returned by any of the five
     * overloads has TCP_NODELAY set.
     */
    private class NoDelaySocketFactory : SocketFactory() {
        private val delegate = getDefault()
        override fun createSocket(): Socket = delegate.createSocket().also { it.tcpNoDelay = true }
        override fun createSocket(host: String, port: Int): Socket = delegate.createSocket(host, port).also { it.tcpNoDelay = true }
        override fun createSocket(host: String, port: Int, local: InetAddress, localPort: Int): Socket = delegate.createSocket(host, port, local, localPort).also { it.tcpNoDelay = true }
        override fun createSocket(host: InetAddress, port: Int): Socket = delegate.createSocket(host, port).also { it.tcpNoDelay = true }
        override fun createSocket(address: InetAddress, port: Int, local: InetAddress, localPort: Int): Socket = delegate.createSocket(address, port, local, localPort).also { it.tcpNoDelay = true }
    }

    /**
     * Volatile because connect and close write it while senders may run on other threads. Each
     * sender reads it once into a local so a concurrent close cannot null it mid-call.
     */
    @Volatile private var socket: WebSocket? = null
    /**
     * The 20-second ping keeps checking a connection that otherwise has no read timeout; a missed
     * pong ends in onFailure.
     */
    private val client = OkHttpClient.Builder()
        // Disable Nagle so small frames are not held back.
        .socketFactory(NoDelaySocketFactory())
        .connectTimeout(10, TimeUnit.SECONDS)
        // 0 = no read timeout. WebSockets are long-lived.
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .pingInterval(20, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .build()

    /**
     * Returns at once while the handshake runs asynchronously. onConnected comes only after the
     * server answers the join sent from onOpen.
     */
    fun connect() {
        listener.onConnecting()
        val req = Request.Builder().url(serverUrl).build()
        socket = client.newWebSocket(req, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                val join = JSONObject()
                    .put("type", "join")
                    .put("room", room)
                    .put("role", role)
                    .put("name", "android-${role}")
                // The token is sent only when it is non-null and non-empty.
                if (!token.isNullOrEmpty()) join.put("token", token)
                // Only senders send the private and title fields. For example, role "viewer"
                // yields type, room, role, name "android-viewer" and perhaps token.
                if (role == "sender") {
                    join.put("private", privateRoom)
                    if (title.isNotBlank()) join.put("title", title)
                }
                webSocket.send(join.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                // Text that is not valid JSON is ignored without any callback.
                val msg = try {
                    JSONObject(text)
                } catch (_: Exception) {
                    return
                }
                // A message with a missing type arrives at onControl with an empty type string.
                when (msg.optString("type")) {
                    "joined" -> listener.onConnected(msg.optString("room", room))
                    "error" -> listener.onFailure(msg.optString("message", "服务端拒绝连接"))
                    else -> listener.onControl(msg.optString("type"), msg)
                }
            }

            override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
                listener.onFrame(bytes.toByteArray())
            }

            // Answers the peer's close with normal code 1000 so the close handshake completes and
            // onClosed follows.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                listener.onClosed(reason)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                // The response may be null; an exception without a message is reported by its
                // class name.
                listener.onFailure(t.message ?: t.javaClass.simpleName)
            }
        })
    }

    // Frames and audio are dropped while the send queue is deeper than this; sendFrame counts its drops.
    private val dropped = AtomicLong(0L)
    /**
     * 3 MiB (3 × 1024 × 1024); hardCapBytes below is 8 MiB.
     */
    private val maxQueueBytes = 3_145_728L
    // Video access units are dropped only above this deeper queue limit.
    private val hardCapBytes = 8_388_608L
    /**
     * Sends the bytes unprefixed. Returns false when not connected, when over the limit (counted
     * in dropped), or when send refuses or throws.
     */
    fun sendFrame(frame: ByteArray): Boolean {
        val ws = socket ?: return false
        if (ws.queueSize() > maxQueueBytes) { dropped.incrementAndGet(); return false }
        return try { ws.send(frame.toByteString()) } catch (_: Exception) { false }
    }
    // Encoded ADTS audio is sent as binary with a 0x02 prefix byte.
    // Control and meta messages are sent as text.
    fun sendAudioFrame(adts: ByteArray): Boolean {
        val ws = socket ?: return false
        // Unlike sendFrame, a drop here does not increment dropped.
        if (ws.queueSize() > maxQueueBytes) return false
        // A 7-byte ADTS frame becomes 8 bytes: 0x02 followed by the 7 bytes.
        val data = ByteArray(adts.size + 1)
        data[0] = 0x02
        System.arraycopy(adts, 0, data, 1, adts.size)
        return try { ws.send(data.toByteString()) } catch (_: Exception) { false }
    }

    // H.264 access units are sent as binary with a 0x03 prefix byte.
    fun sendVideoH264(au: ByteArray): Boolean {
        val ws = socket ?: return false
        // Between 3 and 8 MiB of backlog, video still goes out while raw frames and audio are
        // refused.
        if (ws.queueSize() > hardCapBytes) return false
        val data = ByteArray(au.size + 1)
        data[0] = 0x03
        System.arraycopy(au, 0, data, 1, au.size)
        return try { ws.send(data.toByteString()) } catch (_: Exception) { false }
    }

    // Resync request: a single 0x05 byte.
    fun sendResync(): Boolean {
        val ws = socket ?: return false
        // No queue check, so the request is enqueued whenever the socket is set.
        return try { ws.send(byteArrayOf(0x05).toByteString()) } catch (_: Exception) { false }
    }

    // Codec config: 0x04[2B w][2B h][csd payload]
    fun sendCodecConfig(csd: ByteArray, width: Int, height: Int): Boolean {
        val ws = socket ?: return false
        // Width and height are written as 16-bit big-endian values, so 1920 (0x0780) becomes 0x07,
        // 0x80. Values above 65535 lose their high bits.
        val data = ByteArray(5 + csd.size)
        data[0] = 0x04
        data[1] = (width shr 8 and 0xff).toByte()
        data[2] = (width and 0xff).toByte()
        data[3] = (height shr 8 and 0xff).toByte()
        data[4] = (height and 0xff).toByte()
        System.arraycopy(csd, 0, data, 5, csd.size)
        return try { ws.send(data.toByteString()) } catch (_: Exception) { false }
    }

    fun sendMeta(width: Int, height: Int, fps: Int, quality: Int): Boolean {
        val ws = socket ?: return false
        val msg = JSONObject()
            .put("type", "meta")
            .put("width", width)
            .put("height", height)
            .put("fps", fps)
            .put("quality", quality)
        // Metadata is sent as JSON text with no queue check.
        return try { ws.send(msg.toString()) } catch (_: Exception) { false }
    }

    /**
     * Any failure is swallowed, and the caller gets no result.
     */
    fun requestKeyframe() {
        val ws = socket ?: return
        try {
            ws.send(JSONObject().put("type", "request-keyframe").toString())
        } catch (_: Exception) {
        }
    }

    /**
     * Counts only sendFrame's queue drops since construction.
     */
    fun droppedFrames(): Long = dropped.get()

    /**
     * Returns 0 when not connected.
     */
    fun pendingBytes(): Long = socket?.queueSize() ?: 0L

    fun close() {
        try {
            socket?.close(1000, "bye")
        } catch (_: Exception) {
        }
        // Cleared even if close throws, so later sends return false. OkHttp may still deliver
        // onClosed afterwards.
        socket = null
    }
}
