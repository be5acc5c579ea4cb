/*
 * Runs the app start end to end under Robolectric against a local StubBackend. It covers a first
 * launch before consent, then a sign-in done directly through AuthApi and a second launch with the
 * saved session. The view tree after each launch is printed for inspection. Only two things are
 * asserted: that a WebView exists after sign-in and that the stored user id matches.
 */
package com.velsano.app

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.velsano.app.auth.AuthApi
import com.velsano.app.auth.AuthApiContract
import com.velsano.app.auth.DevConfigStore
import com.velsano.app.auth.SessionStore
import com.velsano.app.auth.StoredSession
import com.velsano.app.privacy.PrivacyConsentStore
import com.velsano.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The README's start: stub backend up, the app pointed at it, MainActivity started and shown. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * JUnit creates a new instance per test, so each test gets its own started stub, stopped
     * afterwards.
     */
    private val backend = StubBackend().start()

    @After
    fun stop() = backend.stop()

    /**
     * Prints each view indented two spaces per level, adding the last loaded URL for WebViews.
     */
    private fun dump(view: View, depth: Int = 0) {
        val url = (view as? WebView)?.let { " url=" + shadowOf(it).lastLoadedUrl } ?: ""
        println("  ".repeat(depth) + view.javaClass.simpleName + url)
        if (view is ViewGroup) (0 until view.childCount).forEach { dump(view.getChildAt(it), depth + 1) }
    }

    @Test
    fun startSignInAndShowTheH5Page() {
        val app = RuntimeEnvironment.getApplication() as ZhiyaApplication
        // The override is set before the first activity starts, so every request goes to the stub.
        DevConfigStore(app).setApiBaseURLOverride(backend.baseURL)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Runs the posted main-thread work so composition settles before the tree is dumped.
        ShadowLooper.idleMainLooper()
        println("== first start: privacy consent")
        dump(first.window.decorView)

        // Consent and session are written straight to their stores rather than through the UI.
        PrivacyConsentStore(app).grant()
        val api = AuthApi(DevConfigStore(app).effectiveApiBaseURL())
        val result = runBlocking {
            api.sendSmsCode("+86", "13800138000")
            // The stub exposes the code it sent, so verification yields Success. Any other result
            // fails the cast and the test.
            api.verifySmsCode("+86", "13800138000", backend.smsCodes.getValue("13800138000"))
        } as AuthApiContract.SmsVerifyResult.Success
        // Environment comes from SessionStore.defaultEnvironment, and the masked phone and
        // nickname keep their defaults.
        app.sessionStore.save(StoredSession(result.userId, result.accessToken, result.refreshToken, backend.baseURL, SessionStore.defaultEnvironment))

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        println("== signed in: sidebar and H5 page")
        dump(activity.window.decorView)
        val webView = findWebView(activity.window.decorView)
        assertNotNull(webView)
        // The stub names users "u-" plus the phone number.
        assertEquals("u-13800138000", app.sessionStore.read()?.userId)
    }
}
