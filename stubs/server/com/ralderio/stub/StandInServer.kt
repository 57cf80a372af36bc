// Stand-in for the relay/auth server (../shared/DESIGN.md, "Server contract"): accounts, tokens and the
// WebSocket relay, in memory, on 127.0.0.1; its mail channel is its log and [outbox].
package com.ralderio.stub

import java.net.InetAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.ByteString
import org.json.JSONObject

class StandInServer(private val mailConfigured: Boolean = true) : Dispatcher() {

    private class User(val email: String, var password: String) {
        var nickname = ""; var avatar = ""; var theme = "system"
        fun json(): JSONObject = JSONObject().put("email", email).put("nickname", nickname)
            .put("avatar", avatar).put("theme", theme)
    }

    private class Room { var sender: WebSocket? = null; val receivers = mutableSetOf<WebSocket>() }

    /** Mails sent, as "email code". */
    val outbox = CopyOnWriteArrayList<String>()
    private val users = ConcurrentHashMap<String, User>()
    private val tokens = ConcurrentHashMap<String, String>()
    private val codes = ConcurrentHashMap<String, String>()
    private val rooms = HashMap<String, Room>()
    private val web = MockWebServer()

    val port: Int get() = web.port
    val wsUrl: String get() = "ws://127.0.0.1:$port/ws"

    fun start(port: Int = 0): StandInServer {
        web.dispatcher = this
        web.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = web.shutdown()

    /** The last code mailed to [email]. */
    fun codeFor(email: String): String? = outbox.lastOrNull { it.startsWith("$email ") }?.substringAfter(' ')

    override fun dispatch(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        if (path == "/ws") return MockResponse().withWebSocketUpgrade(Peer())
        val body = try { JSONObject(request.body.readUtf8()) } catch (_: Exception) { JSONObject() }
        val token = request.getHeader("X-Auth-Token").orEmpty()
        val user = tokens[token]?.let { users[it] }
        return when ("${request.method} $path") {
            "GET /api/auth/config" -> ok(JSONObject().put("mailConfigured", mailConfigured))
            "POST /api/auth/send-code" -> sendCode(body.optString("email"))
            "POST /api/auth/register" -> register(body)
            "POST /api/auth/login" -> {
                val u = users[body.optString("email")]
                if (u == null || u.password != body.optString("password")) error(401, "邮箱或密码错误")
                else signIn(u)
            }
            "GET /api/auth/me" -> user?.let { ok(JSONObject().put("user", it.json())) } ?: error(401, "登录已失效，请重新登录")
            "POST /api/auth/logout" -> { tokens.remove(token); ok(JSONObject()) }
            "PATCH /api/auth/profile" -> user?.let {
                if (body.has("nickname")) it.nickname = body.getString("nickname")
                if (body.has("avatar")) it.avatar = body.getString("avatar")
                if (body.has("theme")) it.theme = body.getString("theme")
                ok(JSONObject().put("user", it.json()))
            } ?: error(401, "登录已失效，请重新登录")
            "POST /api/auth/delete-account" -> when {
                user == null -> error(401, "登录已失效，请重新登录")
                user.password != body.optString("password") -> error(403, "密码错误")
                else -> {
                    users.remove(user.email)
                    tokens.values.removeAll { it == user.email }
                    ok(JSONObject())
                }
            }
            else -> error(404, "接口不存在")
        }
    }

    private fun sendCode(email: String): MockResponse {
        if (!email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$"))) return error(400, "邮箱格式不正确")
        if (!mailConfigured) return error(503, "服务端未配置邮件发送通道")
        val code = (100000..999999).random().toString()
        codes[email] = code
        outbox.add("$email $code")
        println("[mail] to $email: 验证码 $code")
        return ok(JSONObject())
    }

    private fun register(body: JSONObject): MockResponse {
        val email = body.optString("email")
        if (codes[email] == null || codes[email] != body.optString("code")) return error(400, "验证码错误或已过期")
        if (users.containsKey(email)) return error(409, "该邮箱已注册")
        codes.remove(email)
        return signIn(User(email, body.optString("password")).also { users[email] = it })
    }

    private fun signIn(u: User): MockResponse {
        val token = UUID.randomUUID().toString()
        tokens[token] = u.email
        return ok(JSONObject().put("token", token).put("user", u.json()))
    }

    private fun ok(json: JSONObject) = MockResponse().setResponseCode(200).setBody(json.toString())

    private fun error(code: Int, message: String) =
        MockResponse().setResponseCode(code).setBody(JSONObject().put("error", message).toString())

    /** One WebSocket peer of the relay: joins a room as sender or receiver, then relays. */
    private inner class Peer : WebSocketListener() {
        private var room: Room? = null
        private var sender = false

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { JSONObject(text) } catch (_: Exception) { return }
            synchronized(rooms) {
                val r = room
                if (r == null) {
                    if (msg.optString("type") == "join") join(webSocket, msg)
                } else if (sender) r.receivers.forEach { it.send(text) } else r.sender?.send(text)
            }
        }

        private fun join(ws: WebSocket, msg: JSONObject) {
            val name = msg.optString("room")
            val r = rooms.getOrPut(name) { Room() }
            if (msg.optString("role") == "sender") {
                if (!tokens.containsKey(msg.optString("token"))) { ws.send(fail("请先登录后再开播")); return }
                if (r.sender != null) { ws.send(fail("该房间已有人在投屏")); return }
                r.sender = ws; sender = true
            } else r.receivers.add(ws)
            room = r
            ws.send(JSONObject().put("type", "joined").put("room", name).toString())
            viewers(r)
        }

        private fun fail(message: String) = JSONObject().put("type", "error").put("message", message).toString()

        private fun viewers(r: Room) {
            r.sender?.send(JSONObject().put("type", "viewers").put("count", r.receivers.size).toString())
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            synchronized(rooms) { if (sender) room?.receivers?.forEach { it.send(bytes) } }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
            leave(webSocket)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = leave(webSocket)

        private fun leave(ws: WebSocket) {
            synchronized(rooms) {
                val r = room ?: return
                room = null
                if (sender) r.sender = null else { r.receivers.remove(ws); viewers(r) }
            }
        }
    }
}
