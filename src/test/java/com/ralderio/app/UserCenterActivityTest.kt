package com.ralderio.app

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AppCompatDelegate
import com.ralderio.app.databinding.ActivityUserCenterBinding
import com.ralderio.stub.StandInServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class UserCenterActivityTest {
    private val server = StandInServer().start()
    /**
     * This HTTP base is the one the activity is expected to use for its links and API calls.
     */
    private val base = AppConfig.httpBase(server.wsUrl)
    private lateinit var token: String
    private lateinit var controller: ActivityController<UserCenterActivity>
    private lateinit var a: UserCenterActivity
    private lateinit var b: ActivityUserCenterBinding

    @Before fun signedIn() { token = signIn(server, "zoe@b.cn") }

    /**
     * `controller` is lateinit, so teardown only works because every test calls launch().
     */
    @After fun stop() { controller.pause().stop().destroy(); server.stop() }

    private fun launch() {
        controller = Robolectric.buildActivity(UserCenterActivity::class.java).setup()
        a = controller.get()
        b = ActivityUserCenterBinding.bind(a.content())
    }

    /**
     * An error response carries only an "error" field, so this throws unless the token is still
     * valid.
     */
    private fun user(): JSONObject = AuthApi.me(base, token).body.getJSONObject("user")

    @Test fun showsProfileRefreshedFromServer() {
        // The nickname is set on the server before launch, so it can only reach the screen through
        // the activity's refresh.
        AuthApi.updateProfile(base, token, JSONObject().put("nickname", "Amy"))
        launch()
        assertEquals("zoe@b.cn", b.tvEmail.text.toString())
        waitFor { b.etNickname.text.toString() == "Amy" }
        // The email starts with "z", so "A" shows that the initial follows the nickname "Amy" once
        // one is set.
        assertEquals("A", b.tvInitial.text.toString())
        assertEquals(View.VISIBLE, b.tvInitial.visibility)
    }

    @Test fun savingNicknameReachesServerAndInitial() {
        launch()
        assertEquals("Z", b.tvInitial.text.toString())
        b.etNickname.setText("bob")
        b.btnSaveNick.performClick()
        waitFor { b.tvMsg.text.toString() == "昵称已保存" }
        assertEquals("bob", user().getString("nickname"))
        assertEquals("bob", prefs().getString("nickname", ""))
        // The initial follows the saved nickname "bob", upper-cased to "B".
        assertEquals("B", b.tvInitial.text.toString())
    }

    @Test fun pickedImageBecomesSquareAvatar() {
        launch()
        b.avatarBox.performClick()
        val pick = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(640, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        val uri = Uri.parse("content://photos/1")
        // The picker result only carries this URI, so the image bytes are served through the
        // shadow content resolver.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { b.tvMsg.text.toString() == "头像已更新" }
        val avatar = user().getString("avatar")
        assertTrue(avatar.startsWith("data:image/jpeg;base64,"))
        val jpeg = Base64.decode(avatar.substringAfter(','), Base64.DEFAULT)
        val shown = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)
        // A 640×400 image comes back as 200×200, so the avatar is made square and scaled before it
        // is uploaded as a base64 JPEG data URL.
        assertEquals(200, shown.width); assertEquals(200, shown.height)
        // Once an avatar is set, the letter initial is expected to be hidden.
        assertEquals(View.GONE, b.tvInitial.visibility)
    }

    @Test fun appearanceIsSavedAppliedAndPushed() {
        launch()
        b.rbDark.isChecked = true
        // The choice is saved and applied without waiting, but the server update is asynchronous,
        // so only that last check waits.
        assertEquals("dark", prefs().getString("theme", ""))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        waitFor { user().getString("theme") == "dark" }
    }

    @Test fun linksOpenTheBrowser() {
        launch()
        for ((button, url) in listOf(b.btnTerms to "$base/terms", b.btnPrivacy to "$base/privacy", b.btnRepo to "https://repo.example/project")) {
            button.performClick()
            val view = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(url, view.dataString)
        }
    }

    @Test fun logoutDropsTokenAndSession() {
        launch()
        b.btnLogout.performClick()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Logout completes asynchronously, so the test waits until the login screen has been
        // started.
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertFalse(prefs().contains("token") || prefs().contains("user_email"))
        // The old token is expected to stop working on the server as well, not only to be dropped
        // from prefs.
        waitFor { AuthApi.me(base, token).code == 401 }
    }

    @Test fun deleteAccountNeedsTheRightPassword() {
        launch()
        // Each call opens a fresh confirmation dialog, whose view is an EditText for the password,
        // and confirms it.
        fun delete(password: String) {
            b.btnDelete.performClick()
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            (shadowOf(dialog).view as EditText).setText(password)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        }
        delete("")
        waitFor { b.tvMsg.text.toString() == "请输入密码" }
        delete("wrong1234")
        // "密码错误" is the message StandInServer sends with its 403, so the server's error text is
        // what gets shown.
        waitFor { b.tvMsg.text.toString() == "密码错误" }
        delete("abc12345")
        waitFor { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(LoginActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals(401, AuthApi.login(base, "zoe@b.cn", "abc12345").code)
        // Deleting the account drops the token but keeps the server address, so the login screen
        // still knows where to connect.
        assertNotNull(prefs().getString("server", null))
        assertFalse(prefs().contains("token"))
    }
}
