package com.ralderio.app

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.ralderio.app.databinding.ActivityReceiverBinding
import java.nio.ByteBuffer
import org.json.JSONObject

/**
 * 观看端：连接服务 + 房间（无需登录），按首字节分流：JPEG 进 ivFrame，0x04/0x03/0x05 走 H.264 解码到
 * textureView，0x02 为 ADTS 音频；每秒刷新 meta 与实测帧率/码率；可全屏。
 */
class ReceiverActivity : AppCompatActivity(), RelayClient.Listener {

    private lateinit var binding: ActivityReceiverBinding
    private val prefs by lazy { getSharedPreferences("ralderio_prefs", Context.MODE_PRIVATE) }
    private val ui = Handler(Looper.getMainLooper())

    private var client: RelayClient? = null
    private var decoder: MediaCodec? = null
    private var surface: Surface? = null
    private var config: ByteArray? = null // 最近的 0x04，等 surface 可用再配置解码器
    private var aac: MediaCodec? = null
    private var track: AudioTrack? = null
    private var meta = ""
    private var frames = 0
    private var bytes = 0L
    private var fullscreen = false
    private val exitFullscreen = object : OnBackPressedCallback(false) { // 全屏时返回键先退出全屏
        override fun handleOnBackPressed() = setFullscreen(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        ThemeUtil.apply(this)
        super.onCreate(savedInstanceState)
        binding = ActivityReceiverBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.etServer.setText(prefs.getString("server", "wss://relay.example/ws"))
        binding.etRoom.setText(prefs.getString("room", ""))
        binding.btnConnect.setOnClickListener { connect() }
        binding.btnDisconnect.setOnClickListener { client?.close(); client = null; setState("已断开", false) }
        binding.btnFullscreen.setOnClickListener { setFullscreen(!fullscreen) }
        onBackPressedDispatcher.addCallback(this, exitFullscreen)
        binding.textureView.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
            override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) { config?.let { configure(it) } }
            override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
            override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean { releaseDecoder(); return true }
            override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
        }
        ui.postDelayed(statsTick, 1000)
    }

    private fun connect() {
        val server = binding.etServer.text.toString().trim()
        val room = binding.etRoom.text.toString().trim()
        if (!server.startsWith("ws://") && !server.startsWith("wss://")) { setState("服务地址需以 ws:// 或 wss:// 开头", false, true); return }
        if (room.isEmpty()) { setState("请输入房间号", false, true); return }
        prefs.edit().putString("server", server).putString("room", room).apply()
        client?.close()
        client = RelayClient(server, room, "receiver", this, prefs.getString("token", "")?.ifEmpty { null })
            .also { it.connect() }
    }

    private fun setState(text: String, live: Boolean, error: Boolean = false) {
        binding.tvStatus.text = text
        binding.dotStatus.setBackgroundColor(ContextCompat.getColor(this,
            if (live) R.color.ok else if (error) R.color.err else R.color.muted))
    }

    // ---- RelayClient.Listener（OkHttp 线程，切回主线程） ----
    override fun onConnecting() { ui.post { setState("正在连接…", false) } }
    override fun onConnected(room: String) {
        ui.post { setState("已加入房间 $room，等待画面…", true) }
        client?.requestKeyframe()
    }
    override fun onFrame(bytes: ByteArray) { ui.post { show(bytes) } }
    override fun onControl(type: String, json: JSONObject) {
        if (type == "meta") ui.post {
            meta = "${json.optInt("width")}×${json.optInt("height")} · 目标 ${json.optInt("fps")} fps · 画质 ${json.optInt("quality")}"
        }
    }
    override fun onClosed(reason: String) { ui.post { setState("已断开", false) } }
    override fun onFailure(message: String) { ui.post { setState("连接失败：$message", false, true) } }

    // ---- 画面与声音 ----
    private fun show(data: ByteArray) {
        if (data.isEmpty() || isDestroyed) return
        bytes += data.size // 帧率只数画面帧（0xFF、0x03）
        when (data[0].toInt() and 0xFF) {
            0xFF -> { frames++; BitmapFactory.decodeByteArray(data, 0, data.size)?.let {
                binding.ivFrame.setImageBitmap(it); useView(binding.ivFrame)
            } }
            0x04 -> { config = data; configure(data) }
            0x03 -> { frames++; decode(decoder ?: return, data, true) }
            0x05 -> try { decoder?.flush() } catch (_: Exception) { releaseDecoder() }
            0x02 -> playAudio(data)
        }
    }

    private fun useView(v: View) {
        binding.tvPlaceholder.visibility = View.GONE
        binding.ivFrame.visibility = if (v === binding.ivFrame) View.VISIBLE else View.GONE
        binding.textureView.visibility = if (v === binding.textureView) View.VISIBLE else View.GONE
    }

    /** 0x04[2B 宽][2B 高][csd]：surface 可用时据此配置 H.264 解码器。 */
    private fun configure(cfg: ByteArray) {
        binding.textureView.visibility = View.VISIBLE // 让它去拿 surface
        val st = binding.textureView.surfaceTexture ?: return
        releaseDecoder()
        val w = (cfg[1].toInt() and 0xFF shl 8) or (cfg[2].toInt() and 0xFF)
        val h = (cfg[3].toInt() and 0xFF shl 8) or (cfg[4].toInt() and 0xFF)
        val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h)
        format.setByteBuffer("csd-0", ByteBuffer.wrap(cfg, 5, cfg.size - 5))
        decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC).apply {
            configure(format, Surface(st).also { surface = it }, null, 0); start()
        }
        useView(binding.textureView)
    }

    private fun releaseDecoder() {
        try { decoder?.stop() } catch (_: Exception) {}
        decoder?.release(); decoder = null
        surface?.release(); surface = null
    }

    /** 喂一帧（去掉首字节）并取出已解出的输出：视频直接渲染到 surface，音频写进 AudioTrack。 */
    private fun decode(codec: MediaCodec, data: ByteArray, render: Boolean) {
        val index = codec.dequeueInputBuffer(10_000)
        if (index >= 0) {
            codec.getInputBuffer(index)!!.apply { clear(); put(data, 1, data.size - 1) }
            codec.queueInputBuffer(index, 0, data.size - 1, System.nanoTime() / 1000, 0)
        }
        val info = MediaCodec.BufferInfo()
        var out = codec.dequeueOutputBuffer(info, 0)
        while (out >= 0) {
            if (!render && info.size > 0) {
                val pcm = ByteArray(info.size)
                codec.getOutputBuffer(out)!!.apply { position(info.offset); get(pcm) }
                track?.write(pcm, 0, pcm.size)
            }
            codec.releaseOutputBuffer(out, render)
            out = codec.dequeueOutputBuffer(info, 0)
        }
    }

    /** 0x02 + ADTS：首帧按 ADTS 头的采样率与声道建 AAC 解码器与 AudioTrack。 */
    private fun playAudio(data: ByteArray) {
        if (data.size < 8) return
        val codec = aac ?: run {
            val rate = RATES[(data[3].toInt() shr 2) and 0xF]
            val channels = ((data[3].toInt() and 1) shl 2) or ((data[4].toInt() and 0xFF) shr 6)
            val mask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
            track = AudioTrack.Builder()
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(rate).setChannelMask(mask).build())
                .setBufferSizeInBytes(AudioTrack.getMinBufferSize(rate, mask, AudioFormat.ENCODING_PCM_16BIT) * 2)
                .build().also { it.play() }
            MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC).apply {
                configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, rate, channels).apply {
                    setInteger(MediaFormat.KEY_IS_ADTS, 1)
                }, null, null, 0)
                start()
            }.also { aac = it }
        }
        decode(codec, data, false)
    }

    // ---- 统计与全屏 ----
    private val statsTick = object : Runnable {
        override fun run() {
            val text = listOf(meta, "实测 $frames fps · ${bytes * 8 / 1000} kbps").filter { it.isNotEmpty() }.joinToString("\n")
            binding.tvStats.text = text
            binding.tvFullStats.text = text
            frames = 0; bytes = 0
            ui.postDelayed(this, 1000)
        }
    }

    private fun setFullscreen(on: Boolean) {
        fullscreen = on
        exitFullscreen.isEnabled = on
        binding.headerBlock.visibility = if (on) View.GONE else View.VISIBLE
        binding.configCard.visibility = if (on) View.GONE else View.VISIBLE
        binding.tvFullStats.visibility = if (on) View.VISIBLE else View.GONE
        binding.btnFullscreen.text = if (on) "退出全屏" else "全屏"
        val bars = WindowInsetsControllerCompat(window, binding.root)
        if (on) {
            bars.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            bars.hide(WindowInsetsCompat.Type.systemBars())
        } else bars.show(WindowInsetsCompat.Type.systemBars())
    }

    override fun onDestroy() {
        ui.removeCallbacks(statsTick)
        client?.close(); client = null
        releaseDecoder()
        aac?.release(); track?.release()
        super.onDestroy()
    }

    companion object {
        private val RATES = intArrayOf(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350)
    }
}
