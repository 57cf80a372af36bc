/*
 * Robolectric tests drive MainActivity against an in-process StandInServer and check what its
 * views show and what intents and services it starts. Before each test, an account is signed in
 * through prefs and given the nickname "Max". launch() builds the activity through its full
 * lifecycle and binds the views the activity inflated. Teardown uses `controller`, so every test
 * must call launch() first. One test destroys the activity and relaunches it to check that
 * settings are restored. Another walks the full path from the start button through capture consent
 * and CastService to a viewer count and back.
 */
package com.ralderio.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.provider.Settings
import com.ralderio.app.databinding.ActivityMainBinding
import com.ralderio.stub.ScreenCaptureConsent
import com.ralderio.stub.StandInServer
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = StandInServer().start()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var b: ActivityMainBinding

    /**
     * signIn registers the account and stores server, token and user_email in prefs before any
     * activity exists, so launch() finds a session.
     */
    @Before fun signedIn() {
        val token = signIn(server, "max@b.cn")
        AuthApi.updateProfile(AppConfig.httpBase(server.wsUrl), token, JSONObject().put("nickname", "Max"))
    }

    /**
     * The activity is torn down first, then any CastService left running, and the server last, so
     * no client outlives its server.
     */
    @After fun stop() { controller.pause().stop().destroy(); CastService.running?.onDestroy(); server.stop() }

    private fun launch(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // content() is the root of the activity's own layout, so the binding reads the same view
        // objects the activity updates.
        b = ActivityMainBinding.bind(controller.get().content())
        return controller.get()
    }

    @Test fun userBarShowsUserAndOpensUserCenter() {
        val a = launch()
        // The nickname is expected to arrive after launch, so the main looper is pumped until the
        // label shows it.
        waitFor { b.tvNickname.text.toString() == "Max" }
        assertEquals("max@b.cn", b.tvUserEmail.text.toString())
        assertEquals("M", b.tvAvatarInitial.text.toString())
        b.avatarBox.performClick()
        assertEquals(UserCenterActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun settingsSurviveANewActivityAndDiceDrawsARoom() {
        launch()
        // The hint is expected to show the HTTP base derived from the WebSocket URL that signIn
        // stored.
        assertEquals("账号与网页服务：${AppConfig.httpBase(server.wsUrl)}", b.tvServerHint.text.toString())
        b.etRoom.setText("r7"); b.etTitle.setText("周末直播")
        b.switchPrivate.isChecked = true; b.switchAudio.isChecked = true
        b.chip480.performClick(); b.chipJpeg.performClick()
        b.sbFps.progress = 45; b.sbQuality.progress = 50
        // The first activity is fully destroyed here, so every value checked after the relaunch
        // must have been persisted, not kept in memory.
        controller.pause().stop().destroy()
        launch()
        assertEquals(server.wsUrl, b.etServer.text.toString())
        assertEquals("r7", b.etRoom.text.toString())
        assertEquals("周末直播", b.etTitle.text.toString())
        assertTrue(b.switchPrivate.isChecked && b.switchAudio.isChecked)
        assertEquals("短边缩放到 480 像素后投送：越小越省流量", b.tvResolutionHint.text.toString())
        assertTrue(b.tvEncoderHint.text.startsWith("JPEG"))
        // A progress of 45 is expected to give this label, which marks it as a high frame rate.
        assertEquals("帧率：45 fps（高帧率）", b.tvFps.text.toString())
        assertEquals("画质：50", b.tvQuality.text.toString())
        b.btnDice.performClick()
        assertNotEquals("r7", b.etRoom.text.toString())
        // "r7" is not six digits, so any six-digit room number the dice draws also passes the
        // inequality check.
        assertTrue(b.etRoom.text.matches(Regex("\\d{6}")))
    }

    @Test fun permissionButtonsAndTheirStatus() {
        val a = launch()
        // No notification permission is granted by default under Robolectric, so the status starts
        // as not allowed.
        assertEquals("通知：未允许（投屏时看不到通知）", b.tvNotifyStatus.text.toString())
        b.btnNotify.performClick()
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())
        b.btnOverlay.performClick()
        val overlay = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.action)
        assertEquals("package:com.ralderio.app", overlay.dataString)
        ShadowSettings.setCanDrawOverlays(true)
        // The overlay status is expected to refresh on resume, so the pause and resume pick up the
        // granted overlay permission.
        controller.pause().resume()
        assertEquals("悬浮窗：已允许", b.tvOverlayStatus.text.toString())
    }

    @Test fun startGoesThroughConsentToCastingAndStopEndsIt() {
        val a = launch()
        // A room of only a space is expected to be rejected like an empty one.
        b.etRoom.setText(" ")
        b.btnStart.performClick()
        assertEquals("请输入房间号", b.tvStatus.text.toString())
        b.etRoom.setText("r9")
        b.btnStart.performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals("已取消录屏授权，未开始投屏", b.tvStatus.text.toString())
        b.btnStart.performClick()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, ScreenCaptureConsent.granted())
        // Robolectric only records startService, so the service is built from that recorded intent
        // and started by hand.
        val service = Robolectric.buildService(CastService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        waitFor { b.tvStatus.text.startsWith("投屏中") }
        assertFalse(b.btnStart.isEnabled)
        val viewer = Peer(server.wsUrl, "r9", "receiver").join()
        // Each round advances the main looper clock by one second, so delayed updates of the
        // viewer label can run.
        waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); b.tvViewers.text.startsWith("观众 1") }
        b.btnStop.performClick()
        assertEquals(CastService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // The service is destroyed by hand after its stop is recorded; only then is the status
        // expected to read as stopped and the start button to be enabled again.
        service.destroy()
        assertEquals("已停止投屏", b.tvStatus.text.toString())
        assertTrue(b.btnStart.isEnabled)
        viewer.client.close()
    }

    @Test fun webViewerAndReceiverLinks() {
        val a = launch()
        b.etRoom.setText("r5")
        b.btnWeb.performClick()
        val web = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(AppConfig.httpBase(server.wsUrl) + "/?room=r5", web.dataString)
        b.btnToReceiver.performClick()
        assertEquals(ReceiverActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
