/*
 * Runs the sign-in screen, where a login pane and a register pane share one activity and
 * switchMode toggles between them. Each action checks its input on the main thread, sets busy,
 * runs its AuthApi call on one background thread and posts the result back through onMain to
 * update the message line. A successful login or registration saves the token and email to
 * preferences and opens MainActivity. At startup, a saved token leads to the same move when
 * AuthApi.me answers 200. loadMailConfig sets mailConfigured once, and setBusy reads it so the
 * register button stays disabled.
 */
package com.ralderio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ralderio.app.databinding.ActivityLoginBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Login with email + password; the register pane takes email + 6-digit code + password + confirm
 * + agreement checkbox, with email code sending (60s countdown) and Terms/Privacy links.
 */
class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * A single thread, so the config check, auto-login and user requests run one at a time in the
     * order they were submitted.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Main-thread handler that delivers background results and drives the countdown ticks.
     * onDestroy clears it.
     */
    private val ui = Handler(Looper.getMainLooper())

    private var registerMode = false
    /**
     * Set and cleared only through setBusy. Every action returns early while it is true, so only
     * one request is in flight at a time.
     */
    private var busy = false
    private var countdown = 0
    /**
     * Starts true, so registration stays possible unless the config response explicitly says
     * otherwise.
     */
    private var mailConfigured = true
    private var server: String = "wss://relay.example/ws"

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val prefs = getSharedPreferences("ralderio_prefs", Context.MODE_PRIVATE)
        server = prefs.getString("server", "wss://relay.example/ws") ?: "wss://relay.example/ws"
        binding.tvServer.text = "服务地址：${AppConfig.httpBase(server)}"

        binding.tabLogin.setOnClickListener { switchMode(false) }
        binding.tabRegister.setOnClickListener { switchMode(true) }

        binding.btnLogin.setOnClickListener { doLogin() }
        binding.btnRegister.setOnClickListener { doRegister() }
        binding.btnSendCode.setOnClickListener { doSendCode() }
        binding.tvPolicyLinks.setOnClickListener { showPolicyPicker() }
        binding.btnSkip.setOnClickListener {
            startActivity(Intent(this, ReceiverActivity::class.java))
            finish()
        }

        // Sets the initial tab state before any background result can arrive.
        switchMode(false)
        loadMailConfig()

        // Auto-login
        val token = prefs.getString("token", "") ?: ""
        // Auto-login runs only when a token was saved. On any non-200 answer the login screen
        // stays as it is and no message is shown.
        if (token.isNotEmpty()) {
            executor.execute {
                val resp = AuthApi.me(AppConfig.httpBase(server), token)
                onMain { if (resp.code == 200) {
                    startActivity(Intent(this, MainActivity::class.java)); finish()
                } }
            }
        }
    }

    private fun switchMode(register: Boolean) {
        registerMode = register
        binding.paneLogin.visibility = if (register) View.GONE else View.VISIBLE
        binding.paneRegister.visibility = if (register) View.VISIBLE else View.GONE
        binding.tabLogin.setBackgroundResource(if (register) R.drawable.bg_chip else R.drawable.bg_chip_on)
        binding.tabRegister.setBackgroundResource(if (register) R.drawable.bg_chip_on else R.drawable.bg_chip)
        binding.tabLogin.setTextColor(ContextCompat.getColor(this, if (register) R.color.muted else R.color.white))
        binding.tabRegister.setTextColor(ContextCompat.getColor(this, if (register) R.color.white else R.color.muted))
        setMsg("", false)
    }

    private fun setMsg(text: String, error: Boolean) {
        binding.tvMsg.text = text
        binding.tvMsg.setTextColor(ContextCompat.getColor(this, if (error) R.color.err else R.color.muted))
    }

    private fun setBusy(v: Boolean) {
        busy = v
        binding.btnLogin.isEnabled = !v
        // When mail is not configured, the register button stays disabled even after
        // setBusy(false). The send-code button is not touched here.
        binding.btnRegister.isEnabled = !v && mailConfigured
        binding.btnLogin.alpha = if (v) 0.5f else 1f
        binding.btnRegister.alpha = if (v) 0.5f else 1f
    }

    /**
     * Always posts, even from the main thread, so the block runs after the current callback
     * returns.
     */
    private fun onMain(block: () -> Unit) { ui.post { block() } }

    private fun openUrl(url: String) {
        // Shows an error message if no activity can handle the view intent, instead of letting the
        // exception escape.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (_: Exception) { setMsg("无法打开浏览器", true) }
    }

    private fun showPolicyPicker() {
        val items = arrayOf("《用户协议》", "《隐私政策》")
        AlertDialog.Builder(this)
            .setTitle("请阅读以下文件")
            .setItems(items) { _, which ->
                val url = if (which == 0) AppConfig.termsUrl(server) else AppConfig.privacyUrl(server)
                openUrl(url)
            }
            .setNegativeButton("关闭", null)
            .show()
    }

    /** If the server has no mail channel, disable code sending and explain why. */
    private fun loadMailConfig() {
        executor.execute {
            val resp = AuthApi.config(AppConfig.httpBase(server))
            onMain {
                // A missing field defaults to true and a non-200 response changes nothing, so only
                // an explicit false disables registration.
                if (resp.code == 200 && !resp.body.optBoolean("mailConfigured", true)) {
                    mailConfigured = false
                    binding.tvBanner.visibility = View.VISIBLE
                    binding.tvBanner.text = "当前服务端未配置邮件发送通道，暂时无法注册。请联系管理员。"
                    binding.btnSendCode.isEnabled = false
                    binding.btnRegister.isEnabled = false
                    binding.btnSendCode.alpha = 0.5f
                    binding.btnRegister.alpha = 0.5f
                }
            }
        }
    }

    private fun validEmail(email: String) =
        email.length in 3..254 && email.matches(Regex("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$"))

    /** Sends the registration code by email and starts the 60s countdown. */
    private fun doSendCode() {
        if (busy) return
        val email = binding.etRegEmail.text.toString().trim()
        if (!validEmail(email)) { setMsg("请输入正确的邮箱地址", true); return }
        setBusy(true)
        setMsg("正在发送验证码…", false)
        executor.execute {
            val resp = AuthApi.sendCode(AppConfig.httpBase(server), email)
            onMain {
                setBusy(false)
                if (resp.code == 200) {
                    setMsg("验证码已发送，请查收邮件（含垃圾箱）", false)
                    // The countdown starts only on success, so after a failure the button stays
                    // enabled for a retry.
                    startCountdown()
                } else setMsg(AuthApi.errorOf(resp), true)
            }
        }
    }

    private fun startCountdown() {
        countdown = 60
        binding.btnSendCode.isEnabled = false
        binding.btnSendCode.alpha = 0.5f
        val tick = object : Runnable {
            override fun run() {
                // Decrementing before the check makes the first tick, one second later, show 59s.
                // The 60th tick reaches 0, restores the button with the retry label and posts
                // nothing more.
                countdown--
                if (countdown <= 0) {
                    binding.btnSendCode.isEnabled = true
                    binding.btnSendCode.alpha = 1f
                    binding.btnSendCode.text = "重新获取"
                } else {
                    binding.btnSendCode.text = "${countdown}s"
                    ui.postDelayed(this, 1000)
                }
            }
        }
        // The label is set right away because the first tick only runs after a delay.
        binding.btnSendCode.text = "${countdown}s"
        ui.postDelayed(tick, 1000)
    }

    private fun doLogin() {
        if (busy) return
        val email = binding.etEmail.text.toString().trim()
        val password = binding.etPassword.text.toString()
        if (!validEmail(email)) { setMsg("请输入正确的邮箱地址", true); return }
        if (password.isEmpty()) { setMsg("请输入密码", true); return }
        setBusy(true)
        setMsg("正在登录…", false)
        executor.execute {
            val resp = AuthApi.login(AppConfig.httpBase(server), email, password)
            onMain {
                setBusy(false)
                // optString yields an empty string when the field is missing, so success needs
                // both a 200 and a non-empty token.
                val token = resp.body.optString("token")
                if (resp.code == 200 && token.isNotEmpty()) onAuthSuccess(token, email)
                else setMsg(AuthApi.errorOf(resp), true)
            }
        }
    }

    private fun doRegister() {
        if (busy) return
        val email = binding.etRegEmail.text.toString().trim()
        val code = binding.etRegCode.text.toString().trim()
        val pw = binding.etRegPassword.text.toString()
        val pw2 = binding.etRegPassword2.text.toString()
        if (!validEmail(email)) { setMsg("请输入正确的邮箱地址", true); return }
        // The code must be exactly six ASCII digits.
        if (!code.matches(Regex("^\\d{6}$"))) { setMsg("请填写 6 位验证码", true); return }
        if (pw.length < 8) { setMsg("密码至少 8 位", true); return }
        // For example "abcdefg1" passes, while "abcdefgh" fails because it has no digit.
        if (!pw.contains(Regex("[A-Za-z]")) || !pw.contains(Regex("\\d"))) { setMsg("密码需同时包含字母和数字", true); return }
        if (pw != pw2) { setMsg("两次输入的密码不一致", true); return }
        // The agreement checkbox is checked last, after all field checks pass.
        if (!binding.cbAgree.isChecked) { setMsg("请先阅读并勾选同意《用户协议》与《隐私政策》", true); return }

        setBusy(true)
        setMsg("正在注册…", false)
        executor.execute {
            // The email, password and code are sent together. The code is not checked locally
            // against the one that was sent.
            val resp = AuthApi.register(AppConfig.httpBase(server), email, pw, code)
            onMain {
                setBusy(false)
                val token = resp.body.optString("token")
                if (resp.code == 200 && token.isNotEmpty()) onAuthSuccess(token, email)
                else setMsg(AuthApi.errorOf(resp), true)
            }
        }
    }

    private fun onAuthSuccess(token: String, email: String) {
        getSharedPreferences("ralderio_prefs", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("user_email", email).apply()
        setMsg("登录成功", false)
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes this screen, so pressing back from MainActivity does not return to
        // login.
        finish()
    }

    /**
     * Removing callbacks stops pending countdown ticks and queued results from touching the
     * binding after destroy. shutdownNow also interrupts a running request.
     */
    override fun onDestroy() { ui.removeCallbacksAndMessages(null); executor.shutdownNow(); super.onDestroy() }
}
