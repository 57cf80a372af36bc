package com.ralderio.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.widget.SeekBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ralderio.app.databinding.ActivityMainBinding
import java.util.concurrent.Executors

/**
 * 开播控制台：用户栏；服务地址、房间、标题、私密、分辨率、编码、帧率、画质、系统声音；
 * 通知 / 悬浮窗权限；开始（录屏授权 → CastService）/ 停止；网页观看、去观看。
 */
class MainActivity : AppCompatActivity(), CastService.Listener {

    private lateinit var binding: ActivityMainBinding
    private val io = Executors.newSingleThreadExecutor()
    private val prefs by lazy { getSharedPreferences("ralderio_prefs", Context.MODE_PRIVATE) }

    private var resolution = 720 // 短边像素，0 = 原生
    private var encoder = "h264"

    private val permission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { refreshPermissions() }

    private val consent = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val data = r.data
        if (r.resultCode == RESULT_OK && data != null) {
            ContextCompat.startForegroundService(this, Intent(this, CastService::class.java)
                .putExtra(CastService.EXTRA_RESULT_CODE, r.resultCode).putExtra(CastService.EXTRA_DATA, data))
        } else setStatus("已取消录屏授权，未开始投屏", true)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        for (v in listOf(binding.userBar, binding.avatarBox, binding.btnUserCenter)) {
            v.setOnClickListener { startActivity(Intent(this, UserCenterActivity::class.java)) }
        }

        binding.etServer.setText(prefs.getString("server", DEFAULT_SERVER))
        binding.etServer.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) { showServerHint() }
        })
        showServerHint()
        binding.etRoom.setText(prefs.getString("room", "")?.ifEmpty { randomRoom() })
        binding.btnDice.setOnClickListener { binding.etRoom.setText(randomRoom()) }
        binding.etTitle.setText(prefs.getString("room_title", ""))
        binding.etTitle.addTextChangedListener(RoomTitleWatcher(prefs))

        binding.switchPrivate.isChecked = prefs.getBoolean("private", false)
        binding.switchPrivate.setOnCheckedChangeListener { _, _ -> showChoices() }
        binding.switchAudio.isChecked = prefs.getBoolean("audio", false)
        binding.switchAudio.setOnCheckedChangeListener { _, _ -> showChoices() }
        resolution = prefs.getInt("resolution", 720)
        encoder = prefs.getString("encoder", "h264") ?: "h264"
        for ((chip, value) in resolutionChips()) chip.setOnClickListener { resolution = value; showChoices() }
        binding.chipH264.setOnClickListener { encoder = "h264"; showChoices() }
        binding.chipJpeg.setOnClickListener { encoder = "jpeg"; showChoices() }
        binding.sbFps.max = 60
        binding.sbFps.progress = prefs.getInt("fps", 30)
        binding.sbQuality.max = 100
        binding.sbQuality.progress = prefs.getInt("quality", 70)
        val bars = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) = showChoices()
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        }
        binding.sbFps.setOnSeekBarChangeListener(bars)
        binding.sbQuality.setOnSeekBarChangeListener(bars)
        showChoices()

        binding.btnNotify.setOnClickListener {
            if (Build.VERSION.SDK_INT >= 33) permission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        binding.btnOverlay.setOnClickListener {
            startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")))
        }
        binding.btnStart.setOnClickListener { startCast() }
        binding.btnStop.setOnClickListener { stopService(Intent(this, CastService::class.java)) }
        binding.btnWeb.setOnClickListener {
            val url = AppConfig.httpBase(server()) + "/?room=" + Uri.encode(binding.etRoom.text.toString().trim())
            try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            catch (_: Exception) { setStatus("无法打开浏览器", true) }
        }
        binding.btnToReceiver.setOnClickListener { startActivity(Intent(this, ReceiverActivity::class.java)) }
    }

    override fun onResume() {
        super.onResume()
        showUser()
        refreshUser()
        refreshPermissions()
    }

    // 可见期间跟随投屏服务的状态与统计（onStart 在录屏授权结果之前，不会盖掉它的提示）。
    override fun onStart() {
        super.onStart()
        CastService.listener = this
        onCastState(CastService.running != null, CastService.status)
    }

    override fun onStop() {
        if (CastService.listener === this) CastService.listener = null
        super.onStop()
    }

    override fun onPause() { saveSettings(); super.onPause() }

    override fun onDestroy() { io.shutdown(); super.onDestroy() }

    // ---- 用户栏 ----
    private fun showUser() {
        val nick = prefs.getString("nickname", "") ?: ""
        binding.tvNickname.text = nick.ifBlank { "未设置昵称" }
        binding.tvUserEmail.text = prefs.getString("user_email", "")
        binding.tvAccount.text = if (prefs.getString("token", "").isNullOrEmpty()) "未登录" else "已登录"
        UserCenterActivity.renderAvatar(binding.ivAvatar, binding.tvAvatarInitial, prefs.getString("avatar", "") ?: "", prefs)
    }

    private fun refreshUser() {
        val token = prefs.getString("token", "") ?: ""
        if (token.isEmpty()) return
        val base = AppConfig.httpBase(server())
        io.execute {
            val u = AuthApi.me(base, token).takeIf { it.code == 200 }?.body?.optJSONObject("user") ?: return@execute
            prefs.edit().putString("nickname", u.optString("nickname")).putString("avatar", u.optString("avatar")).apply()
            runOnUiThread { showUser() }
        }
    }

    // ---- 设置 ----
    private fun server() = binding.etServer.text.toString().trim()

    private fun randomRoom() = (100000..999999).random().toString()

    private fun showServerHint() { binding.tvServerHint.text = "账号与网页服务：${AppConfig.httpBase(server())}" }

    private fun resolutionChips() = listOf(binding.chip270 to 270, binding.chip480 to 480, binding.chip720 to 720,
        binding.chip1080 to 1080, binding.chipNative to 0)

    private fun chip(v: TextView, on: Boolean) {
        v.setBackgroundResource(if (on) R.drawable.bg_chip_on else R.drawable.bg_chip)
        v.setTextColor(ContextCompat.getColor(this, if (on) R.color.white else R.color.muted))
    }

    private fun showChoices() {
        for ((c, value) in resolutionChips()) chip(c, value == resolution)
        chip(binding.chipH264, encoder == "h264")
        chip(binding.chipJpeg, encoder == "jpeg")
        binding.tvResolutionHint.text = if (resolution == 0) "按屏幕原生分辨率投送：最清晰，流量最大"
            else "短边缩放到 $resolution 像素后投送：越小越省流量"
        binding.tvEncoderHint.text = if (encoder == "h264") "H.264：视频编码，省流量、画面流畅"
            else "JPEG：逐帧图片，兼容性最好，流量较大"
        binding.tvPrivateHint.text = if (binding.switchPrivate.isChecked) "私密房间：不公开列出，只有知道房间号的人能看"
            else "公开房间：会出现在房间列表中"
        binding.tvAudioHint.text = if (binding.switchAudio.isChecked) "同时投送系统声音（需 Android 10+ 与录音权限）"
            else "只投送画面，不含声音"
        val fps = fps()
        binding.tvFps.text = "帧率：$fps fps" + if (fps > 30) "（高帧率）" else ""
        binding.tvQuality.text = "画质：${quality()}"
    }

    private fun fps() = binding.sbFps.progress.coerceAtLeast(1)

    private fun quality() = binding.sbQuality.progress.coerceAtLeast(10)

    private fun saveSettings() {
        prefs.edit().putString("server", server()).putString("room", binding.etRoom.text.toString().trim())
            .putBoolean("private", binding.switchPrivate.isChecked).putInt("resolution", resolution)
            .putString("encoder", encoder).putInt("fps", fps()).putInt("quality", quality())
            .putBoolean("audio", binding.switchAudio.isChecked).apply()
    }

    // ---- 权限 ----
    private fun granted(p: String) = checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    private fun refreshPermissions() {
        binding.tvNotifyStatus.text = if (Build.VERSION.SDK_INT < 33 || granted(Manifest.permission.POST_NOTIFICATIONS))
            "通知：已允许" else "通知：未允许（投屏时看不到通知）"
        binding.tvOverlayStatus.text = if (Settings.canDrawOverlays(this)) "悬浮窗：已允许"
            else "悬浮窗：未允许（投屏时不显示悬浮窗）"
    }

    // ---- 开播 ----
    private fun startCast() {
        val s = server()
        if (!s.startsWith("ws://") && !s.startsWith("wss://")) { setStatus("服务地址需以 ws:// 或 wss:// 开头", true); return }
        if (binding.etRoom.text.toString().isBlank()) { setStatus("请输入房间号", true); return }
        if (binding.switchAudio.isChecked && !granted(Manifest.permission.RECORD_AUDIO)) {
            setStatus("投送系统声音需要录音权限，请允许后再开始", true)
            permission.launch(Manifest.permission.RECORD_AUDIO)
            return
        }
        saveSettings()
        setStatus("请在系统弹窗中允许录屏…", false)
        consent.launch(getSystemService(MediaProjectionManager::class.java)!!.createScreenCaptureIntent())
    }

    private fun setStatus(text: String, error: Boolean) {
        binding.tvStatus.text = text
        binding.tvStatus.setTextColor(ContextCompat.getColor(this, if (error) R.color.err else R.color.muted))
    }

    override fun onCastState(casting: Boolean, status: String) {
        binding.dotStatus.setBackgroundColor(ContextCompat.getColor(this, if (casting) R.color.ok else R.color.muted))
        setStatus(status, false)
        binding.btnStart.isEnabled = !casting
        binding.btnStop.isEnabled = casting
        if (!casting) binding.tvViewers.text = ""
    }

    override fun onStats(stats: StreamStats) {
        binding.tvViewers.text = "观众 ${stats.viewers} · ${stats.kbps} kbps" + if (stats.degraded) " · 网络拥塞" else ""
    }

    companion object {
        private const val DEFAULT_SERVER = "wss://relay.example/ws"
    }
}
