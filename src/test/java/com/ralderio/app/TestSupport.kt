package com.ralderio.app

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.ralderio.stub.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [cond] holds (background work posts its results there). */
fun waitFor(timeoutMs: Long = 5000, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Background work posts results to the main looper, which runs only when idled here.
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        // The condition is checked once after the deadline passes before failing.
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached in $timeoutMs ms")
        Thread.sleep(20)
    }
}

/**
 * Must name the same preferences file the app uses, or the session set here is not seen.
 */
fun prefs(): SharedPreferences = RuntimeEnvironment.getApplication().getSharedPreferences("ralderio_prefs", Context.MODE_PRIVATE)

/** Makes an account on [server] through its mail code, as the register pane does, and returns its token. */
fun signUp(server: StandInServer, email: String, password: String = "abc12345"): String {
    val base = AppConfig.httpBase(server.wsUrl)
    AuthApi.sendCode(base, email)
    // Fails with a null pointer if no code was mailed, as for an address the server rejects.
    return AuthApi.register(base, email, password, server.codeFor(email)!!).body.getString("token")
}

/** Leaves a signed-in session in prefs, as LoginActivity does, against [server]. */
fun signIn(server: StandInServer, email: String, password: String = "abc12345"): String {
    val token = signUp(server, email, password)
    // commit, not apply, so the values are written before an activity reads them.
    prefs().edit().putString("server", server.wsUrl).putString("token", token).putString("user_email", email).commit()
    return token
}

/** The root of the layout an activity set as its content, for its binding's bind(). */
fun Activity.content(): View = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/** A plain relay peer: frames (ByteArray) and controls (JSONObject) it receives land in [received]. */
class Peer(url: String, room: String, role: String, token: String? = null) : RelayClient.Listener {
    val received = LinkedBlockingQueue<Any>()
    // Written by the listener and read in waitFor's loop; @Volatile makes the write visible there.
    @Volatile var joined = false
    val client = RelayClient(url, room, role, this, token)

    fun join(): Peer { client.connect(); waitFor { joined }; return this }

    // Each try waits up to 20 ms on the queue; five seconds without anything fails.
    fun next(): Any { var x: Any? = null; waitFor { received.poll(20, TimeUnit.MILLISECONDS).also { x = it } != null }; return x!! }

    // Controls met on the way are dropped; nextControl likewise drops frames and other types.
    fun nextFrame(): ByteArray { while (true) { val x = next(); if (x is ByteArray) return x } }

    fun nextControl(type: String): JSONObject { while (true) { val x = next(); if (x is JSONObject && x.optString("type") == type) return x } }

    override fun onConnecting() {}
    override fun onConnected(room: String) { joined = true }
    override fun onFrame(bytes: ByteArray) { received.add(bytes) }
    override fun onControl(type: String, json: JSONObject) { received.add(json) }
    override fun onClosed(reason: String) {}
    override fun onFailure(message: String) {}
}
