/*
 * Tests the floating overlay window that CastService shows while casting, and the pure position
 * rules in FloatingGeometry. The main test starts the service with overlay permission and a viewer
 * in room r3, then drives the window through its title, viewer count, collapsing, tapping,
 * dragging and stopping. The expected positions are computed with FloatingGeometry, so the window
 * and these rules must agree.
 */
package com.ralderio.app

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.ralderio.stub.ScreenCaptureConsent
import com.ralderio.stub.StandInServer
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {
    private val server = StandInServer().start()

    @After fun stop() { CastService.running?.onDestroy(); server.stop() }

    /**
     * Builds one touch event with down time 0 and no meta state and sends it straight to the view.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) =
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0))

    @Test fun windowFollowsTheCast() {
        signIn(server, "f@b.cn")
        prefs().edit().putString("room", "r3").putString("room_title", "晚间").putString("encoder", "jpeg").commit()
        // Overlay permission is granted before start, so the service creates the floating window
        // rather than skipping it.
        ShadowSettings.setCanDrawOverlays(true)
        val viewer = Peer(server.wsUrl, "r3", "receiver").join()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, CastService::class.java).putExtra(CastService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
            .putExtra(CastService.EXTRA_DATA, ScreenCaptureConsent.granted())
        val controller = Robolectric.buildService(CastService::class.java, intent).create().startCommand(0, 1)
        val b = controller.get().floating!!.binding
        // A lambda, so each assertion reads the layout params the root has at that moment, after
        // moves and collapses.
        val params = { b.root.layoutParams as WindowManager.LayoutParams }
        waitFor { b.root.isAttachedToWindow }
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, params().type)
        // The title joins the room id and the room_title pref.
        assertEquals("房间 r3 · 晚间", b.tvFloatTitle.text.toString())
        // The subtitle shows the viewer count only after a stats report, which needs the main
        // looper to run.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); b.tvFloatSub.text.startsWith("观众 1 ·") }

        b.btnFloatCollapse.performClick() // still at the left edge
        assertEquals(View.GONE, b.panelExpanded.visibility)
        assertEquals(View.VISIBLE, b.bubbleCollapsed.visibility)
        assertEquals(0, params().x)
        touch(b.bubbleCollapsed, MotionEvent.ACTION_DOWN, 5f, 5f)
        touch(b.bubbleCollapsed, MotionEvent.ACTION_UP, 5f, 5f) // a tap expands
        assertEquals(View.VISIBLE, b.panelExpanded.visibility)

        val screen = app.resources.displayMetrics
        touch(b.panelExpanded, MotionEvent.ACTION_DOWN, 0f, 0f)
        // Drags to the screen's right edge and far below the bottom of the screen.
        touch(b.panelExpanded, MotionEvent.ACTION_MOVE, screen.widthPixels.toFloat(), 100000f)
        touch(b.panelExpanded, MotionEvent.ACTION_UP, screen.widthPixels.toFloat(), 100000f)
        // The window's y is clamped so it never goes past the bottom of the screen.
        assertEquals(FloatingGeometry.clampY(100200, 0, b.root.height, screen.heightPixels), params().y)
        b.btnFloatCollapse.performClick()
        // Collapsing after the drag snaps the bubble to the right edge: screen width minus bubble
        // width.
        assertEquals(screen.widthPixels - b.bubbleCollapsed.layoutParams.width, params().x)

        b.btnFloatStop.performClick()
        // The stop button makes the service stop itself; the window is removed only once the
        // service is destroyed.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        controller.destroy()
        assertFalse(b.root.isAttachedToWindow)
        viewer.client.close()
    }

    @Test fun geometryRules() {
        assertEquals(0, FloatingGeometry.collapsedX(100, 200, 1000, 40)) // centre left of the middle
        // A window at 500 with width 200 has its centre at 600, past the middle 500 of a 1000-wide
        // screen, so it snaps to 1000 − 40 = 960.
        assertEquals(960, FloatingGeometry.collapsedX(500, 200, 1000, 40))
        assertEquals(0, FloatingGeometry.collapsedX(500, 200, 30, 40)) // never below 0
        // The lowest allowed top is screen height minus window height: 1000 − 200 = 800.
        assertEquals(800, FloatingGeometry.clampY(900, 0, 200, 1000))
        assertEquals(50, FloatingGeometry.clampY(-5, 50, 200, 1000))
        // The upper limit here would be 1000 − 2000 = −1000, below the minimum, so the minimum of
        // 50 wins.
        assertEquals(50, FloatingGeometry.clampY(500, 50, 2000, 1000)) // taller than the screen
    }
}
