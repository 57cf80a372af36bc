// Stand-in for the system's screen-capture consent: an in-process IMediaProjection binder handed back as the
// consent result, so that MediaProjectionManager.getMediaProjection gives a real MediaProjection under Robolectric.
package com.ralderio.stub

import android.app.ActivityOptions
import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager

object ScreenCaptureConsent {
    /** The data Intent of a granted consent (result code RESULT_OK). */
    fun granted(): Intent = Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Projection().asBinder())

    private class Projection : IMediaProjection.Stub() {
        private var callback: IMediaProjectionCallback? = null
        override fun start(cb: IMediaProjectionCallback) { callback = cb }
        override fun stop() { callback?.onStop() }
        override fun canProjectAudio() = true
        override fun canProjectVideo() = true
        override fun canProjectSecureVideo() = false
        override fun applyVirtualDisplayFlags(flags: Int) = flags
        // Registered callbacks are ignored here, unlike the system service; stop() notifies only
        // start()'s callback.
        override fun registerCallback(cb: IMediaProjectionCallback) {}
        override fun unregisterCallback(cb: IMediaProjectionCallback) {}
        override fun getLaunchCookie(): ActivityOptions.LaunchCookie? = null
        override fun setLaunchCookie(cookie: ActivityOptions.LaunchCookie?) {}
        override fun getTaskId() = -1
        override fun setTaskId(id: Int) {}
        override fun isValid() = true
        override fun notifyVirtualDisplayCreated(id: Int) {}
    }
}
