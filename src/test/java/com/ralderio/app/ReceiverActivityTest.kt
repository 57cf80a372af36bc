/*
 * Robolectric tests check ReceiverActivity as a viewer of room "r2" on a StandInServer. Before
 * each test, a sender Peer with a registered account's token joins the room, the server URL is
 * stored in prefs, and the activity is launched. Tests then push meta, JPEG, H.264, resync and
 * audio messages through the sender's RelayClient and check what the screen shows. They also check
 * that joining makes the activity ask the sender for a keyframe.
 */
package com.ralderio.app

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import com.ralderio.app.databinding.ActivityReceiverBinding
import com.ralderio.stub.StandInServer
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ReceiverActivityTest {
    private val server = StandInServer().start()
    private lateinit var sender: Peer
    private lateinit var controller: ActivityController<ReceiverActivity>
    private lateinit var b: ActivityReceiverBinding

    @Before fun senderInRoom() {
        // StandInServer refuses a sender join without a known token, so the sender uses a newly
        // registered account's token.
        sender = Peer(server.wsUrl, "r2", "sender", signUp(server, "s@b.cn")).join()
        // commit() writes synchronously, so the activity created on the next line already reads
        // this server URL.
        prefs().edit().putString("server", server.wsUrl).commit()
        controller = Robolectric.buildActivity(ReceiverActivity::class.java).setup()
        b = ActivityReceiverBinding.bind(controller.get().content())
    }

    @After fun stop() { controller.destroy(); sender.client.close(); server.stop() }

    private fun join() {
        b.etRoom.setText("r2")
        b.btnConnect.performClick()
        waitFor { b.tvStatus.text.startsWith("已加入房间 r2") }
    }

    /**
     * Only the pixel size of the bitmap matters: the tests compare shownSize() with it to tell
     * which frame is on screen.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it)
    }.toByteArray()

    /**
     * This is null until a frame is shown, or whenever the image view holds anything other than a
     * BitmapDrawable.
     */
    private fun shownSize() = (b.ivFrame.drawable as? BitmapDrawable)?.bitmap?.let { it.width to it.height }

    @Test fun connectAsksForKeyframeAndDisconnects() {
        b.etRoom.setText("")
        b.btnConnect.performClick()
        assertEquals("请输入房间号", b.tvStatus.text.toString())
        join()
        // nextControl skips any other messages the sender gets until a request-keyframe control
        // arrives, and fails if none comes within the waitFor timeout.
        sender.nextControl("request-keyframe")
        // A successful join is expected to save the room in prefs.
        assertEquals("r2", prefs().getString("room", ""))
        b.btnDisconnect.performClick()
        waitFor { b.tvStatus.text.toString() == "已断开" }
    }

    @Test fun showsJpegAndMetaAndWaitsForH264Surface() {
        join()
        assertEquals(View.VISIBLE, b.tvPlaceholder.visibility)
        // Meta carries 320×240, 25 fps and 80; the stats line checked below is expected to be
        // built from it.
        sender.client.sendMeta(320, 240, 25, 80)
        sender.client.sendFrame(jpeg(320, 240))
        waitFor { shownSize() == (320 to 240) }
        assertEquals(View.GONE, b.tvPlaceholder.visibility)
        assertEquals(View.VISIBLE, b.ivFrame.visibility)
        // The main looper clock is advanced each round so the periodic stats update can run.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); b.tvStats.text.startsWith("320×240 · 目标 25 fps") }
        sender.client.sendCodecConfig(byteArrayOf(0, 0, 0, 1, 0x67), 320, 240)
        sender.client.sendVideoH264(byteArrayOf(0, 0, 0, 1, 0x65))
        sender.client.sendResync()
        // Codec config, an H.264 frame, a resync and an audio frame all arrive while no video
        // surface exists. The next JPEG must still be displayed.
        sender.client.sendAudioFrame(byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x50, 0x80.toByte(), 0x01, 0x7F, 0xFC.toByte(), 1, 2, 3, 4))
        sender.client.sendFrame(jpeg(160, 120)) // the screen still takes frames
        // The size changes from 320×240 to 160×120, which proves that the frame sent after the
        // H.264 and audio messages was decoded and shown.
        waitFor { shownSize() == (160 to 120) }
    }

    @Test fun fullScreenOnAndOff() {
        b.btnFullscreen.performClick()
        assertEquals(View.GONE, b.headerBlock.visibility)
        assertEquals(View.GONE, b.configCard.visibility)
        assertEquals(View.VISIBLE, b.tvFullStats.visibility)
        // A back press while in full screen is expected to leave full screen and restore the
        // header and config card.
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertEquals(View.VISIBLE, b.headerBlock.visibility)
        assertEquals(View.VISIBLE, b.configCard.visibility)
        assertEquals(View.GONE, b.tvFullStats.visibility)
    }
}
