/*
 * Shows and edits the signed-in user's profile (email, nickname, avatar, theme) and offers links,
 * logout and account deletion. Session and settings live in one private SharedPreferences file,
 * and server calls go through AuthApi on a single background executor, with results handed back
 * via runOnUiThread. On create it first paints the cached values, then refreshProfile replaces
 * them with the server's copy. Logout and deletion both wipe the stored session keys and restart
 * at LoginActivity on a fresh task. The companion's renderAvatar is public so other screens can
 * draw the same avatar or initial-letter placeholder.
 */
package com.ralderio.app

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.InputType
import android.util.Base64
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.ralderio.app.databinding.ActivityUserCenterBinding
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * 个人中心：上：头像 + 昵称（可改）；
 * 中：外观（系统/浅色/深色，联动后端 theme）；下：条款、隐私、仓库、退出、注销账号。
 */
class UserCenterActivity : AppCompatActivity() {

    private lateinit var binding: ActivityUserCenterBinding
    /**
     * One worker thread, so refreshes, uploads and profile pushes run one at a time in the order
     * they were submitted.
     */
    private val io = Executors.newSingleThreadExecutor()

    private val prefs by lazy { getSharedPreferences("ralderio_prefs", Context.MODE_PRIVATE) }
    /**
     * These getters re-read prefs on every access, so after clearSession the token reads as "" and
     * the server falls back to DEFAULT_SERVER.
     */
    private val server get() = prefs.getString(KEY_SERVER, DEFAULT_SERVER) ?: DEFAULT_SERVER
    private val base get() = AppConfig.httpBase(server)
    private val token get() = prefs.getString(KEY_TOKEN, "") ?: ""

    // 当前头像 data URL（空 = 用默认）
    private var avatarData: String = ""

    /**
     * Registered as a field so it exists before the activity starts; the uri is null when the
     * picker is cancelled, and then nothing happens.
     */
    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) uploadAvatar(uri)
    }

    /**
     * ThemeUtil.apply runs before super.onCreate and before inflation, so the layout is built
     * under the saved mode.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityUserCenterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.btnBack.setOnClickListener { finish() }

        // Cached values are shown at once, before the server responds.
        binding.tvEmail.text = prefs.getString(KEY_USER_EMAIL, "") ?: ""
        binding.etNickname.setText(prefs.getString(KEY_NICKNAME, "") ?: "")
        avatarData = prefs.getString(KEY_AVATAR, "") ?: ""
        renderAvatar()

        // 外观选择
        when (ThemeUtil.saved(this)) {
            "dark" -> binding.rbDark.isChecked = true
            "light" -> binding.rbLight.isChecked = true
            else -> binding.rbSystem.isChecked = true
        }

        binding.avatarBox.setOnClickListener { pickImage.launch("image/*") }
        binding.btnSaveNick.setOnClickListener { saveNickname() }
        // The radio group is checked above before this listener is attached, so the initial
        // selection does not trigger a push.
        binding.rgTheme.setOnCheckedChangeListener { _, checkedId ->
            val mode = when (checkedId) {
                R.id.rbDark -> "dark"; R.id.rbLight -> "light"; else -> "system"
            }
            // Selecting the mode that is already saved does nothing, so there is no redundant
            // server call and no re-apply.
            if (mode == ThemeUtil.saved(this)) return@setOnCheckedChangeListener
            // Silent push: a failed response is not shown, and the local theme still changes
            // regardless of the server result.
            pushProfile(JSONObject().put("theme", mode), silent = true) // 同步后端（静默）
            ThemeUtil.set(this, mode)
        }

        binding.btnTerms.setOnClickListener { openUrl(AppConfig.termsUrl(server)) }
        binding.btnPrivacy.setOnClickListener { openUrl(AppConfig.privacyUrl(server)) }
        binding.btnRepo.setOnClickListener { openUrl(REPO_URL) }
        binding.btnLogout.setOnClickListener { confirmLogout() }
        binding.btnDelete.setOnClickListener { confirmDelete() }

        refreshProfile() // 以服务端为准刷新一次
    }

    private fun refreshProfile() {
        // Without a token nothing is fetched; a non-200 reply or a missing "user" object leaves
        // the cached values in place.
        if (token.isEmpty()) return
        io.execute {
            val r = AuthApi.me(base, token)
            if (r.code != 200) return@execute
            val u = r.body.optJSONObject("user") ?: return@execute
            // optString yields "" for an absent key, so a user without an avatar resets the cache
            // to the initial placeholder.
            prefs.edit().putString(KEY_NICKNAME, u.optString("nickname"))
                .putString(KEY_AVATAR, u.optString("avatar")).apply()
            runOnUiThread {
                binding.etNickname.setText(u.optString("nickname"))
                avatarData = u.optString("avatar")
                renderAvatar()
            }
        }
    }

    private fun renderAvatar() = renderAvatar(binding.ivAvatar, binding.tvInitial, avatarData, prefs)

    // 选图 → 中心裁剪为方形、缩到 200px → JPEG → data URL，再上传服务端。
    private fun uploadAvatar(uri: Uri) {
        setMsg("正在处理图片…")
        io.execute {
            try {
                val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取图片")
                val src = input.use { BitmapFactory.decodeStream(it) } ?: throw IllegalStateException("图片格式不支持")
                // 中心裁剪为正方形
                val side = minOf(src.width, src.height)
                // Example: a 1200×800 image gives side 800, left 200, top 0, so the middle 800×800
                // is kept and then scaled to 200×200.
                val left = (src.width - side) / 2
                val top = (src.height - side) / 2
                val square = Bitmap.createBitmap(src, left, top, side, side)
                val target = Bitmap.createScaledBitmap(square, 200, 200, true)
                val out = ByteArrayOutputStream()
                target.compress(Bitmap.CompressFormat.JPEG, 82, out)
                // NO_WRAP keeps the Base64 on one line, so the data URL contains no line breaks.
                val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                val r = AuthApi.updateProfile(base, token, JSONObject().put("avatar", dataUrl))
                // The new avatar is stored locally only after the server accepts it; otherwise the
                // server's error text is shown.
                if (r.code == 200) {
                    avatarData = dataUrl
                    prefs.edit().putString(KEY_AVATAR, dataUrl).apply()
                    runOnUiThread { renderAvatar(); setMsg("头像已更新") }
                } else runOnUiThread { setMsg(AuthApi.errorOf(r)) }
            } catch (e: Exception) {
                // Unreadable or undecodable images, as well as other exceptions, end up here as a
                // message instead of crashing the worker.
                runOnUiThread { setMsg(e.message ?: "上传失败") }
            }
        }
    }

    private fun saveNickname() {
        // Trimmed before sending; an empty result is still sent as the new nickname.
        val nick = binding.etNickname.text.toString().trim()
        if (token.isEmpty()) { setMsg("登录已失效，请重新登录"); return }
        setMsg("保存中…")
        // onOk runs on the UI thread and only on a 200, so the cache and the placeholder letter
        // change only after the server saves.
        pushProfile(JSONObject().put("nickname", nick), silent = false, onOk = {
            prefs.edit().putString(KEY_NICKNAME, nick).apply()
            setMsg("昵称已保存"); renderAvatar() // 首字母占位随昵称变
        })
    }

    /**
     * With silent set, both the success callback and the error message are suppressed; with no
     * token it returns at once and onOk never runs.
     */
    private fun pushProfile(body: JSONObject, silent: Boolean, onOk: (() -> Unit)? = null) {
        if (token.isEmpty()) return
        io.execute {
            val r = AuthApi.updateProfile(base, token, body)
            runOnUiThread {
                if (r.code == 200) { if (!silent) onOk?.invoke() }
                else if (!silent) setMsg(AuthApi.errorOf(r))
            }
        }
    }

    private fun confirmLogout() {
        AlertDialog.Builder(this)
            .setTitle("退出登录")
            .setMessage("退出后需要重新登录才能开播，确定退出？")
            .setNegativeButton("取消", null)
            .setPositiveButton("退出") { _, _ -> doLogout() }
            .show()
    }

    private fun doLogout() {
        // 通知服务端使之失效（best-effort）；实际以清本地登录态为准，不必等待，避免阻塞。
        val token = token // 先取出：后台执行时 clearSession() 已把它从 prefs 删掉
        if (token.isNotEmpty()) io.execute { AuthApi.logout(base, token) }
        // Session is cleared right away, without waiting for the logout request.
        clearSession()
        goLogin()
    }

    private fun confirmDelete() {
        // Password-variation input masks the typed characters in the confirmation dialog.
        val input = EditText(this).apply {
            hint = "登录密码"; setSingleLine(); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        }
        AlertDialog.Builder(this)
            .setTitle("注销账号")
            .setMessage("将永久删除账号、昵称、头像与全部数据，且无法恢复。请输入密码确认：")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("确认注销") { _, _ -> doDelete(input.text.toString()) }
            .show()
    }

    private fun doDelete(password: String) {
        // An empty password is rejected locally with no request made.
        if (password.isEmpty()) { setMsg("请输入密码"); return }
        setMsg("正在注销…")
        io.execute {
            val r = AuthApi.deleteAccount(base, token, password)
            runOnUiThread {
                // The session is cleared only after the server confirms deletion; any other code
                // keeps the user signed in and shows the error.
                if (r.code == 200) {
                    clearSession()
                    Toast.makeText(this, "账号已注销", Toast.LENGTH_SHORT).show()
                    goLogin()
                } else setMsg(AuthApi.errorOf(r))
            }
        }
    }

    private fun clearSession() {
        // Only the four session keys are removed; the server address and other preferences stay.
        prefs.edit().remove(KEY_TOKEN).remove(KEY_USER_EMAIL).remove(KEY_NICKNAME).remove(KEY_AVATAR).apply()
    }

    private fun goLogin() {
        startActivity(Intent(this, LoginActivity::class.java).apply {
            // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to
            // this signed-out screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        })
        finish()
    }

    private fun openUrl(url: String) {
        // Failures such as no app able to handle the view intent are caught and shown as a
        // message.
        try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
        catch (e: Exception) { setMsg("无法打开链接") }
    }

    /**
     * Writes only when the text differs, avoiding a redundant update.
     */
    private fun setMsg(text: String) { if (binding.tvMsg.text.toString() != text) binding.tvMsg.text = text }

    override fun onDestroy() { io.shutdown(); super.onDestroy() }

    companion object {
        private const val KEY_SERVER = "server"
        private const val KEY_TOKEN = "token"
        private const val KEY_USER_EMAIL = "user_email"
        private const val KEY_NICKNAME = "nickname"
        private const val KEY_AVATAR = "avatar"
        private const val DEFAULT_SERVER = "wss://relay.example/ws"
        private const val REPO_URL = "https://repo.example/project"

        // 头像显示：有则解码显示；无则显示昵称（或邮箱）首字母占位。控制台的用户栏也用它。
        fun renderAvatar(ivAvatar: ImageView, tvInitial: TextView, avatarData: String, prefs: SharedPreferences) {
            // A null bitmap (blank, malformed or non-image data) switches to the letter
            // placeholder.
            val bmp = decodeAvatar(avatarData)
            if (bmp != null) {
                ivAvatar.setImageBitmap(bmp)
                tvInitial.visibility = View.GONE
            } else {
                ivAvatar.setImageDrawable(null)
                ivAvatar.setBackgroundResource(R.drawable.bg_avatar)
                tvInitial.visibility = View.VISIBLE
                val nm = prefs.getString(KEY_NICKNAME, "") ?: ""
                val em = prefs.getString(KEY_USER_EMAIL, "") ?: ""
                // Nickname first, then email, then "U": a blank nickname with email "x@y" shows
                // "X".
                val seed = nm.ifBlank { em }
                tvInitial.text = if (seed.isBlank()) "U" else seed.take(1).uppercase()
            }
        }

        private fun decodeAvatar(data: String): Bitmap? {
            if (data.isBlank()) return null
            return try {
                // Everything up to the first comma is dropped, so both a full data URL and a bare
                // Base64 string decode; bad Base64 throws and yields null, and decodeByteArray
                // returns null for non-image bytes.
                val comma = data.indexOf(',')
                val b64 = if (comma >= 0) data.substring(comma + 1) else data
                val bytes = Base64.decode(b64, Base64.DEFAULT)
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            } catch (e: Exception) { null }
        }
    }
}
