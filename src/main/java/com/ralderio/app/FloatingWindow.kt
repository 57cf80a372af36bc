package com.ralderio.app

import android.annotation.SuppressLint
import android.app.Service
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import com.ralderio.app.databinding.FloatingWindowBinding
import kotlin.math.abs

/** 投屏时的悬浮窗：展开面板（房间、统计、停止、收起）或贴边小圆点，可拖动；由 CastService 持有。 */
class FloatingWindow(private val service: Service, room: String, title: String) {

    private val wm = service.getSystemService(WindowManager::class.java)!!
    internal val binding = FloatingWindowBinding.inflate(LayoutInflater.from(service))
    private val params = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT,
    ).apply { gravity = Gravity.TOP or Gravity.START; y = 200 }
    private val screen get() = service.resources.displayMetrics

    // 拖动移动窗口（y 由 FloatingGeometry.clampY 夹住）；没有移动就当作点击。
    private val drag = object : View.OnTouchListener {
        private var downX = 0f; private var downY = 0f
        private var startX = 0; private var startY = 0
        private var moved = false

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View, e: MotionEvent): Boolean {
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { downX = e.rawX; downY = e.rawY; startX = params.x; startY = params.y; moved = false }
                MotionEvent.ACTION_MOVE -> {
                    val dx = (e.rawX - downX).toInt(); val dy = (e.rawY - downY).toInt()
                    if (abs(dx) + abs(dy) > 10) moved = true
                    if (moved) {
                        params.x = startX + dx
                        params.y = FloatingGeometry.clampY(startY + dy, 0, binding.root.height, screen.heightPixels)
                        wm.updateViewLayout(binding.root, params)
                    }
                }
                MotionEvent.ACTION_UP -> if (!moved) v.performClick()
            }
            return true
        }
    }

    init {
        binding.tvFloatTitle.text = if (title.isBlank()) "房间 $room" else "房间 $room · $title"
        binding.tvFloatSub.text = "等待观众…"
        binding.btnFloatStop.setOnClickListener { service.stopSelf() }
        binding.btnFloatCollapse.setOnClickListener { collapse() }
        binding.bubbleCollapsed.setOnClickListener { expand() }
        binding.panelExpanded.setOnTouchListener(drag)
        binding.bubbleCollapsed.setOnTouchListener(drag)
        wm.addView(binding.root, params)
    }

    fun update(stats: StreamStats) {
        binding.tvFloatSub.text = "观众 ${stats.viewers} · ${stats.kbps} kbps"
        val color = ContextCompat.getColor(service, if (stats.degraded) R.color.err else R.color.ok)
        binding.dotFloat.setBackgroundColor(color)
        binding.dotBubble.setBackgroundColor(color)
    }

    private fun collapse() {
        val panelWidth = binding.root.width
        binding.panelExpanded.visibility = View.GONE
        binding.bubbleCollapsed.visibility = View.VISIBLE
        val bubble = binding.bubbleCollapsed.layoutParams
        params.x = FloatingGeometry.collapsedX(params.x, panelWidth, screen.widthPixels, bubble.width)
        params.y = FloatingGeometry.clampY(params.y, 0, bubble.height, screen.heightPixels)
        wm.updateViewLayout(binding.root, params)
    }

    private fun expand() {
        binding.bubbleCollapsed.visibility = View.GONE
        binding.panelExpanded.visibility = View.VISIBLE
        wm.updateViewLayout(binding.root, params)
    }

    fun remove() = wm.removeView(binding.root)
}
