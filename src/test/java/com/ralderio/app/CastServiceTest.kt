package com.ralderio.app

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaCodec
import com.ralderio.stub.ScreenCaptureConsent
import com.ralderio.stub.StandInServer
import java.net.ServerSocket
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CastServiceTest {
    private val server = StandInServer().start()
    private val viewer = Peer(server.wsUrl, "r1", "receiver")
    /**
     * Holds the most recent stats the service reported and stays null until the first report,
     * which is why assertions use !! only after tick has waited for it.
     */
    private var stats: StreamStats? = null
    private lateinit var service: CastService

    /**
     * onDestroy is called only if a service is still registered as running, so tests that never
     * started one still tear down cleanly.
     */
    @After fun stop() { CastService.running?.onDestroy(); viewer.client.close(); server.stop() }

    /** The viewer joins room r1, then the service casts into it with these settings. */
    private fun cast(encoder: String, serverUrl: String = server.wsUrl): CastService {
        signIn(server, "c@b.cn")
        // A resolution of 270 becomes the shorter side of the capture, which
        // joinsSendsMetaAndCountsViewers checks with minOf(width, height).
        prefs().edit().putString("server", serverUrl).putString("room", "r1").putString("encoder", encoder)
            .putInt("resolution", 270).commit()
        if (serverUrl == server.wsUrl) viewer.join()
        CastService.listener = object : CastService.Listener {
            override fun onCastState(casting: Boolean, status: String) {}
            override fun onStats(stats: StreamStats) { this@CastServiceTest.stats = stats }
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), CastService::class.java)
            .putExtra(CastService.EXTRA_RESULT_CODE, Activity.RESULT_OK)
            .putExtra(CastService.EXTRA_DATA, ScreenCaptureConsent.granted())
        // startCommand(0, 1) passes flags 0 and start id 1, delivering the consent intent as if it
        // came from the system.
        service = Robolectric.buildService(CastService::class.java, intent).create().startCommand(0, 1).get()
        return service
    }

    /**
     * Before each check of the condition, the main looper is run one second forward, so delayed
     * callbacks such as periodic stats reports get a chance to fire.
     */
    private fun tick(until: () -> Boolean) = waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); until() }

    /**
     * Passes bytes to the service as if they came from the encoder, at offset 0 with their full
     * size, presentation time 0 and the given codec flags.
     */
    private fun unit(bytes: ByteArray, flags: Int) = service.onEncoded(ByteBuffer.wrap(bytes),
        MediaCodec.BufferInfo().apply { set(0, bytes.size, 0, flags) })

    @Test fun joinsSendsMetaAndCountsViewers() {
        val s = cast("h264")
        val m = viewer.nextControl("meta")
        assertEquals(s.width, m.getInt("width")); assertEquals(s.height, m.getInt("height"))
        assertEquals(270, minOf(s.width, s.height))
        viewer.client.requestKeyframe() // as a viewer that joins late does
        // After a keyframe request the service sends meta again with the same size, so a viewer
        // that joins late learns the dimensions too.
        assertEquals(s.width, viewer.nextControl("meta").getInt("width"))
        tick { stats?.viewers == 1 }
        // H.264 casts report a positive target bitrate, while the JPEG test below expects 0.
        assertTrue(stats!!.targetKbps > 0)
    }

    @Test fun jpegFrameOfCaptureSizeReachesViewerAndStats() {
        val s = cast("jpeg")
        viewer.nextControl("meta")
        s.sendJpeg(Bitmap.createBitmap(s.width, s.height, Bitmap.Config.ARGB_8888))
        val jpeg = viewer.nextFrame()
        // A JPEG stream starts with the FF D8 start-of-image marker, so these two bytes show the
        // payload is an unwrapped JPEG.
        assertEquals(0xFF, jpeg[0].toInt() and 0xFF); assertEquals(0xD8, jpeg[1].toInt() and 0xFF)
        val bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        assertEquals(s.width, bmp.width); assertEquals(s.height, bmp.height)
        tick { stats?.frames == 1L }
        // kbps is one frame's bits divided by 1000 with integer division; a 5000-byte frame gives
        // 40000 / 1000 = 40.
        assertEquals(jpeg.size * 8 / 1000, stats!!.kbps)
        assertEquals(0, stats!!.targetKbps)
    }

    @Test fun h264ConfigThenUnitsAndKeyframeOnRequest() {
        val s = cast("h264")
        viewer.nextControl("meta")
        val csd = byteArrayOf(0, 0, 0, 1, 0x67, 0x42)
        unit(csd, MediaCodec.BUFFER_FLAG_CODEC_CONFIG)
        val config = viewer.nextFrame()
        // A config frame is type byte 0x04, then width and height each as two big-endian bytes,
        // then the codec config bytes unchanged; a width of 480 arrives as 0x01, 0xE0.
        assertEquals(0x04, config[0].toInt())
        assertEquals(s.width, (config[1].toInt() and 0xFF shl 8) or (config[2].toInt() and 0xFF))
        assertEquals(s.height, (config[3].toInt() and 0xFF shl 8) or (config[4].toInt() and 0xFF))
        assertArrayEquals(csd, config.copyOfRange(5, config.size))
        unit(byteArrayOf(0, 0, 0, 1, 0x65, 1), MediaCodec.BUFFER_FLAG_KEY_FRAME)
        // A key-frame unit arrives as type byte 0x03 followed by the encoded bytes unchanged.
        assertArrayEquals(byteArrayOf(0x03, 0, 0, 0, 1, 0x65, 1), viewer.nextFrame())
        viewer.client.requestKeyframe()
        // A keyframe request makes the service resend the stored config frame before any further
        // video.
        assertEquals(0x04, viewer.nextFrame()[0].toInt())
        unit(byteArrayOf(0, 0, 0, 1, 0x41, 2), 0) // held back until the key frame
        unit(byteArrayOf(0, 0, 0, 1, 0x65, 3), MediaCodec.BUFFER_FLAG_KEY_FRAME)
        // The non-key unit fed before this never reaches the viewer; the next frame it reads is
        // the key frame.
        assertArrayEquals(byteArrayOf(0x03, 0, 0, 0, 1, 0x65, 3), viewer.nextFrame())
    }

    @Test fun backlogOverHighMarkDropsAndCounts() {
        ServerSocket(0).use { silent -> // accepts the connection and never answers: nothing drains
            val s = cast("jpeg", "ws://127.0.0.1:${silent.localPort}/ws")
            // Random pixels compress badly, so each JPEG is large enough to push the unsent
            // backlog past the high mark soon.
            val noise = Bitmap.createBitmap(IntArray(s.width * s.height) { Random.nextInt() }, s.width, s.height, Bitmap.Config.ARGB_8888)
            repeat(20) { s.sendJpeg(noise) }
            tick { stats != null }
            // Every frame handed to sendJpeg is counted once, either as sent or as dropped.
            assertEquals(20L, stats!!.frames + stats!!.dropped)
            assertTrue(stats!!.dropped > 0)
            assertTrue(stats!!.degraded)
        }
    }

    @Test fun congestionGateRules() {
        // Drop above 100 unsent bytes, and keep dropping until the backlog falls to 10 or below.
        val gate = CongestionGate(highBytes = 100, lowBytes = 10)
        // A backlog exactly at the high mark does not start dropping; only a value above it does.
        assertFalse(gate.shouldDrop(100))
        assertTrue(gate.shouldDrop(101))
        assertTrue(gate.shouldDrop(50)) // hysteresis: still dropping above the low mark
        // No resync is offered while dropping is still in progress.
        assertFalse(gate.consumeResync())
        // Reaching the low mark itself ends dropping.
        assertFalse(gate.shouldDrop(10))
        assertTrue(gate.consumeResync())
        assertFalse(gate.consumeResync()) // once per recovery
        gate.shouldDrop(101); gate.reset()
        assertFalse(gate.isDropping)
        // After reset, 50 is not dropped even though it is above the low mark, because reset also
        // clears the hysteresis state.
        assertFalse(gate.shouldDrop(50))
    }
}
