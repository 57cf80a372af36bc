package com.ralderio.app

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.ralderio.stub.StandInServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The start (README): the stand-in server, the "server" pref pointed at it, LoginActivity, what it shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test fun start() {
        val server = StandInServer().start()
        prefs().edit().putString("server", server.wsUrl).commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        // The sleep gives the background request time to finish, and idling the main looper then
        // runs the callbacks it posted; without both, the screen would be printed before the
        // answer changes it.
        Thread.sleep(500); shadowOf(Looper.getMainLooper()).idle() // the mail-config answer
        println("== LoginActivity, server ${server.wsUrl} ==")
        show(login.content())
        server.stop()
    }

    private fun show(v: View) {
        // An invisible view hides its whole subtree, so returning here also skips all of its
        // children.
        if (v.visibility != View.VISIBLE) return
        // EditText extends TextView, so it has to be matched first; otherwise fields would print
        // without their hint, and empty ones not at all.
        when (v) {
            is EditText -> println("[${v.hint}] ${v.text}")
            is TextView -> if (v.text.isNotEmpty()) println(v.text)
            is ViewGroup -> for (i in 0 until v.childCount) show(v.getChildAt(i))
        }
    }
}
