/*
 * Exercises MainActivity's JavaScript bridge under Robolectric against a StubBackend of each
 * test's own. Each test stores a session with signIn, launches the activity, takes the bridge
 * object from the main WebView, posts JSON messages to it and idles the main looper. Results are
 * read from the shadow WebView's last evaluated script, the backend's in-memory maps, the session
 * store, activities the app started, or how many WebViews the decor view holds. waitFor covers
 * work that finishes off the main thread.
 */
package com.velsano.app

import android.net.Uri
import android.webkit.PermissionRequest
import android.webkit.WebView
import com.velsano.app.auth.StoredSession
import com.velsano.stub.StubBackend
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/** A signed-in start: the push token reaches the backend, and the page's auth.logout returns to login. */
@RunWith(RobolectricTestRunner::class)
class SessionBridgeTest {
    /**
     * Started when the test instance is built and stopped in stop(), so each test has its own
     * server and state.
     */
    private val backend = StubBackend().start()
    private val app get() = RuntimeEnvironment.getApplication() as ZhiyaApplication

    @After
    fun stop() = backend.stop()

    private fun startSignedIn(): MainActivity {
        signIn(app, backend)
        return startMainActivity()
    }

    @Test
    fun pushTokenSyncsAndBridgeLogoutReturnsToLogin() {
        signIn(app, backend)
        // No activity is running yet, so the registration follows from the stored session alone
        // and finishes in the background, hence waitFor.
        waitFor { backend.pushTokens.isNotEmpty() }
        // The backend keys entries by installation and provider and adds the user resolved from
        // the bearer token; single() also fails if more than one entry exists.
        assertEquals("u1", backend.pushTokens.values.single().getString("user"))

        val activity = startMainActivity()
        val webView = findWebView(activity.window.decorView)!!
        val bridge = bridgeOf(webView)
        // A message with no payload field.
        bridge.postMessage("""{"id":"7","name":"auth.logout"}""")
        waitFor { app.sessionStore.read() == null }
        // The server drops this installation's push device with the session.
        waitFor { backend.pushTokens.isEmpty() }
        // The reply to the logout call is evaluated in the page and carries loggedOut true.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("\"loggedOut\":true"))
        ShadowLooper.idleMainLooper()
        // Once the looper runs, the main WebView is gone from the decor view.
        assertNull(findWebView(activity.window.decorView))
    }

    @Test
    fun presentationOpensAndClosesAPageLayer() {
        val activity = startSignedIn()
        val bridge = bridgeOf(findWebView(activity.window.decorView)!!)
        bridge.postMessage("""{"id":"1","name":"presentation.open","payload":{"kind":"pageLayer","route":"/resume","presentation":"fullPage","title":"简历"}}""")
        ShadowLooper.idleMainLooper()
        // The layer adds a second WebView; close removes it again.
        assertEquals(2, webViews(activity.window.decorView).size)
        bridge.postMessage("""{"id":"2","name":"presentation.close","payload":{}}""")
        ShadowLooper.idleMainLooper()
        assertEquals(1, webViews(activity.window.decorView).size)

        // A handoff waits until the chat host is ready, then reaches the page as an event.
        bridge.postMessage("""{"id":"3","name":"navigation.handoffToAgent","payload":{"kind":"send-text","source":"resume","text":"hi"}}""")
        ShadowLooper.idleMainLooper()
        val webView = findWebView(activity.window.decorView)!!
        // Only the most recently evaluated script is checked; it holds no event dispatch, so the
        // handoff is still held back.
        assertTrue(!shadowOf(webView).lastEvaluatedJavascript.contains("_handleEvent"))
        bridge.postMessage("""{"id":"4","name":"chat.notifyHostReady","payload":{}}""")
        ShadowLooper.idleMainLooper()
        // After the ready call the held handoff reaches the page with its send-text kind.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("send-text"))
    }

    @Test
    fun settingsAnswerAppearanceAndNotificationStatus() {
        val activity = startSignedIn()
        val webView = findWebView(activity.window.decorView)!!
        val bridge = bridgeOf(webView)
        // Posts a message and returns the latest script evaluated in the page.
        fun call(json: String): String {
            bridge.postMessage(json)
            ShadowLooper.idleMainLooper()
            return shadowOf(webView).lastEvaluatedJavascript
        }
        call("""{"id":"1","name":"settings.setAppAppearance","payload":{"appearance":"dark"}}""")
        val appearance = call("""{"id":"2","name":"settings.getAppAppearance","payload":{}}""")
        // The script is passed as the assertion message, so a failure shows the reply.
        assertTrue(appearance, appearance.contains("dark") && appearance.contains("resolvedAppearance"))
        // No notification permission is granted yet, so the status is notDetermined.
        assertTrue(call("""{"id":"3","name":"settings.getNotificationStatus","payload":{}}""").contains("notDetermined"))
        // An authenticated file is downloaded with the session's token and handed to a viewer.
        call("""{"id":"5","name":"ui.openURL","payload":{"url":"${backend.baseURL}/api/h5-runtime/bundle.zip","presentation":"embeddedFile","withAuth":true}}""")
        // The download runs in the background, so the test waits until a viewer activity is
        // started.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val viewer = shadowOf(activity).nextStartedActivity
        // The file is handed over as a content URI under the app's files authority and keeps the
        // URL's file name.
        assertEquals("content://com.velsano.app.files/downloads/bundle.zip", viewer.data.toString())
        // An embedded web page opens in the in-app layer.
        assertTrue(call("""{"id":"6","name":"ui.openURL","payload":{"url":"https://example.org/help","presentation":"embedded","title":"帮助"}}""").contains("\"opened\":true"))
        assertEquals(2, webViews(activity.window.decorView).size)
        // The log entry is nested one level down, under payload.payload.
        call("""{"id":"7","name":"log.send","payload":{"payload":{"level":"info","message":"page-log-1"}}}""")
        assertTrue(ShadowLog.getLogsForTag("ZhiyaBridge").any { it.msg.contains("page-log-1") })
        // Once the permission is granted the same query answers enabled.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        assertTrue(call("""{"id":"4","name":"settings.getNotificationStatus","payload":{}}""").contains("enabled"))
    }

    @Test
    fun aRefusedRefreshFailsAndAnInterruptedPermissionDialogDenies() {
        val (access) = signIn(app, backend)
        // "spent" was never issued by the backend, so its refresh endpoint answers 401
        // invalid_refresh_token.
        app.sessionStore.save(StoredSession("u1", access, "spent", backend.baseURL, "release"))
        val activity = startMainActivity()
        val webView = findWebView(activity.window.decorView)!!
        bridgeOf(webView).postMessage("""{"id":"1","name":"auth.refreshSession","payload":{}}""")
        // orEmpty covers the case where no script has been evaluated yet.
        waitFor { shadowOf(webView).lastEvaluatedJavascript.orEmpty().contains("auth_refresh_failed") }
        // A refused refresh leaves no stored session.
        assertNull(app.sessionStore.read())

        var granted: Boolean? = null
        activity.requestMediaPermissions(listOf(android.Manifest.permission.CAMERA)) { granted = it }
        // An interrupted dialog: the result arrives for the last request code with empty
        // permission and grant arrays.
        activity.onRequestPermissionsResult(shadowOf(activity).lastRequestedPermission.requestCode, emptyArray(), IntArray(0))
        // false rather than null, so the callback ran and reported a denial.
        assertEquals(false, granted)
    }

    @Test
    fun anEmbeddedLayerShowsTheLatestLinkLetsOnlyItsPageCaptureAndIsFreedOnClose() {
        val activity = startSignedIn()
        val bridge = bridgeOf(findWebView(activity.window.decorView)!!)
        // Each link opens through the main page's bridge; the helper takes the last WebView in
        // depth-first order as the one just opened.
        fun open(url: String): WebView {
            bridge.postMessage("""{"id":"1","name":"ui.openURL","payload":{"url":"$url","presentation":"embedded"}}""")
            ShadowLooper.idleMainLooper()
            return webViews(activity.window.decorView).last()
        }
        // A link the page follows to another site gets no bridge script and no session.
        val main = findWebView(activity.window.decorView)!!
        // Simulates the main WebView starting a page on another site.
        shadowOf(main).webViewClient.onPageStarted(main, "https://example.org/", null)
        assertTrue(!shadowOf(main).lastEvaluatedJavascript.orEmpty().contains("accessToken"))
        val first = open("https://example.org/help")
        val second = open("https://example.org/faq")
        // The WebView the helper returned last loaded the second link.
        assertEquals("https://example.org/faq", shadowOf(second).lastLoadedUrl)

        // The app holds the camera permission, so only the requesting origin decides the answer.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        // Feeds a video capture request from origin to the second WebView's chrome client; grant
        // or deny sets the result, and null means neither was called.
        fun capture(origin: String): Boolean? {
            var granted: Boolean? = null
            shadowOf(second).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
                override fun grant(resources: Array<String>) { granted = true }
                override fun deny() { granted = false }
            })
            return granted
        }
        // An origin other than the layer page's is denied.
        assertEquals(false, capture("https://ads.example/"))
        // The layer page's own origin is granted.
        assertEquals(true, capture("https://example.org/"))

        activity.onBackPressedDispatcher.onBackPressed()
        ShadowLooper.idleMainLooper()
        // One back press destroys both WebViews opened from links, not only the second.
        assertTrue(shadowOf(first).wasDestroyCalled() && shadowOf(second).wasDestroyCalled())
    }
}
