package com.ralderio.app

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.ralderio.app.databinding.ActivityLoginBinding
import com.ralderio.stub.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * A var because serverWithoutMailDisablesRegistering replaces it with one that has mail turned
     * off.
     */
    private var server = StandInServer().start()

    /**
     * The isInitialized check skips the activity teardown in tests that never call launch, such as
     * httpBaseFromWsAndWss.
     */
    @After fun stop() { if (::controller.isInitialized) controller.pause().stop().destroy(); server.stop() }

    private lateinit var b: ActivityLoginBinding
    private lateinit var controller: ActivityController<LoginActivity>

    private fun launch(): LoginActivity {
        // The server pref has to be set before setup, so the activity talks to this test's server
        // from its first request.
        prefs().edit().putString("server", server.wsUrl).commit()
        controller = Robolectric.buildActivity(LoginActivity::class.java).setup()
        // bind only looks views up, so b refers to the same views the activity shows, not to new
        // ones.
        return controller.get().also { b = ActivityLoginBinding.bind(it.content()) }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call gives the next started
     * activity, or null when none is left.
     */
    private fun started(a: LoginActivity): Intent? = shadowOf(a).nextStartedActivity

    /** An account a@b.cn / abc12345 exists; the login pane is sent with [password]. */
    private fun logIn(password: String): LoginActivity {
        signUp(server, "a@b.cn")
        val a = launch()
        b.etEmail.setText("a@b.cn")
        b.etPassword.setText(password)
        b.btnLogin.performClick()
        return a
    }

    @Test fun loginOpensConsoleAndSavesSession() {
        val a = logIn("abc12345")
        var next: Intent? = null
        // The intent is kept in next, because calling started again would return the activity
        // after it instead.
        waitFor { started(a)?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals("a@b.cn", prefs().getString("user_email", ""))
        // The saved token is checked against the server, which accepts it with 200.
        assertEquals(200, AuthApi.me(AppConfig.httpBase(server.wsUrl), prefs().getString("token", "")!!).code)
    }

    @Test fun wrongPasswordShowsServerError() {
        val a = logIn("wrong1234")
        // The error text comes from the server's reply, not from a local check.
        waitFor { b.tvMsg.text.toString() == "邮箱或密码错误" }
        assertEquals(null, started(a))
    }

    @Test fun registerWithMailedCode() {
        val a = launch()
        b.tabRegister.performClick()
        b.etRegEmail.setText("new@b.cn")
        val send = b.btnSendCode
        send.performClick()
        // Waits until the server has issued a code and the button shows its 60-second countdown.
        waitFor { server.codeFor("new@b.cn") != null && send.text.toString() == "60s" }
        assertFalse(send.isEnabled)
        b.etRegCode.setText(server.codeFor("new@b.cn"))
        b.etRegPassword.setText("abc12345")
        b.etRegPassword2.setText("abc12345")
        b.cbAgree.isChecked = true
        b.btnRegister.performClick()
        waitFor { started(a)?.component?.className == MainActivity::class.java.name }
        assertEquals("new@b.cn", prefs().getString("user_email", ""))
    }

    @Test fun registerLocalChecksEachShowTheirMessage() {
        val a = launch()
        b.tabRegister.performClick()
        val msg = b.tvMsg
        // Each call sets every field, so each case below changes one input from an otherwise valid
        // form and reads the message after the click.
        fun fill(email: String, code: String, pw: String, pw2: String, agree: Boolean): String {
            b.etRegEmail.setText(email)
            b.etRegCode.setText(code)
            b.etRegPassword.setText(pw)
            b.etRegPassword2.setText(pw2)
            b.cbAgree.isChecked = agree
            b.btnRegister.performClick()
            return msg.text.toString()
        }
        assertEquals("请输入正确的邮箱地址", fill("a@b", "123456", "abc12345", "abc12345", true))
        assertEquals("请填写 6 位验证码", fill("a@b.cn", "12345", "abc12345", "abc12345", true))
        assertEquals("密码至少 8 位", fill("a@b.cn", "123456", "abc1234", "abc1234", true))
        assertEquals("密码需同时包含字母和数字", fill("a@b.cn", "123456", "abcdefgh", "abcdefgh", true))
        assertEquals("两次输入的密码不一致", fill("a@b.cn", "123456", "abc12345", "abc12346", true))
        assertEquals("请先阅读并勾选同意《用户协议》与《隐私政策》", fill("a@b.cn", "123456", "abc12345", "abc12345", false))
    }

    @Test fun savedTokenLogsInAtOnce() {
        // A saved session lets the activity go straight to MainActivity without any input.
        signIn(server, "a@b.cn")
        val a = launch()
        waitFor { started(a)?.component?.className == MainActivity::class.java.name }
    }

    @Test fun serverWithoutMailDisablesRegistering() {
        // The default server is stopped before being replaced by one without mail configured.
        server.stop()
        server = StandInServer(mailConfigured = false).start()
        val a = launch()
        val banner = b.tvBanner
        waitFor { banner.visibility == View.VISIBLE }
        assertFalse(b.btnSendCode.isEnabled)
        assertFalse(b.btnRegister.isEnabled)
    }

    @Test fun policyPickerOpensTermsAndPrivacy() {
        val a = launch()
        // Item 0 of the policy picker opens the terms page and item 1 the privacy page.
        for ((item, page) in listOf(0 to "/terms", 1 to "/privacy")) {
            b.tvPolicyLinks.performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, item, 0)
            // Each loop reads only the intent its own click produced, since started removes it.
            val view = started(a)!!
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(AppConfig.httpBase(server.wsUrl) + page, view.dataString)
        }
    }

    @Test fun skipOpensReceiver() {
        val a = launch()
        b.btnSkip.performClick()
        assertEquals(ReceiverActivity::class.java.name, started(a)!!.component!!.className)
    }

    @Test fun httpBaseFromWsAndWss() {
        // ws becomes http and wss becomes https, and the /ws path is dropped.
        assertEquals("http://127.0.0.1:8080", AppConfig.httpBase("ws://127.0.0.1:8080/ws"))
        assertEquals("https://relay.example", AppConfig.httpBase("wss://relay.example/ws"))
        assertEquals("https://relay.example/terms", AppConfig.termsUrl("wss://relay.example/ws"))
    }
}
