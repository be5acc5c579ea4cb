/*
 * Starts MainActivity under Robolectric to check the first screen. Without consent, the activity
 * stays open and no WebView is built. With consent and a saved session, a WebView loads the
 * bundled H5 page from assets.
 */
package com.velsano.app

import android.webkit.WebView
import org.robolectric.RuntimeEnvironment
import com.velsano.app.auth.StoredSession
import com.velsano.app.privacy.PrivacyConsentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A getter, so each use reads the application Robolectric created for the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication() as ZhiyaApplication

    @Test
    fun firstStartAsksForConsentAndShowsNoWebPage() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        assertFalse(PrivacyConsentStore(app).isGranted())
        assertFalse(activity.isFinishing)
        assertNull(findWebView(activity.window.decorView))
    }

    @Test
    fun storedSessionOpensTheBundledH5Page() {
        PrivacyConsentStore(app).grant()
        // The session is saved before the activity is built, so startup finds a signed-in user.
        app.sessionStore.save(StoredSession("u1", "access", "refresh", "http://127.0.0.1:1", "release"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val webView = findWebView(activity.window.decorView)
        assertNotNull(webView)
        // The bundled page is loaded from the assets folder, not from the session's URL.
        assertEquals("file:///android_asset/h5/index.html", shadowOf(webView!!).lastLoadedUrl)
    }

    /**
     * Calls the WebView overload of Shadows.shadowOf under a short local name.
     */
    private fun shadowOf(webView: WebView) = org.robolectric.Shadows.shadowOf(webView)
}
