/*
 * Covers routing and policy rules. These include deep links and push extras turned into launch
 * routes, rejected routes, per-country phone checks, notification permission status, session
 * refresh rotation, and where the legal WebView client injects native config. Tests that start
 * MainActivity grant consent and save a session first, so the signed-in UI is built.
 */
package com.velsano.app

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.velsano.app.auth.AuthCountries
import com.velsano.app.auth.SessionAuthCoordinator
import com.velsano.app.auth.ui.AuthUiState
import com.velsano.app.auth.ui.LegalScreenWebViewClient
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.auth.StoredSession
import com.velsano.app.privacy.PrivacyConsentStore
import com.velsano.app.push.PushPermissionPolicy
import com.velsano.app.push.PushPermissionSnapshot
import com.velsano.app.push.PushPermissionStatus
import com.velsano.app.push.PushRequestAction
import com.velsano.app.push.PushRouteMapper
import com.velsano.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as ZhiyaApplication

    @Test
    fun deepLinksAndPushTapsRouteTheActivity() {
        PrivacyConsentStore(app).grant()
        app.sessionStore.save(StoredSession("u1", "access", "refresh", "http://127.0.0.1:1", "release"))
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://jobapp.example/open?r=/interview/abc&open=report")),
        ).setup()
        // The r path becomes the route, and here the extra open=report parameter is appended to
        // it.
        assertEquals("/interview/abc?open=report", controller.get().pendingLaunchRoute)
        // newIntent delivers push extras to the running activity. Route "job.applications", params
        // JSON and notification id 42 map to the agent-chat notifications route with
        // notification_id and application_id added.
        controller.newIntent(
            Intent().putExtra(PushRouteMapper.EXTRA_ROUTE, "job.applications")
                .putExtra(PushRouteMapper.EXTRA_ROUTE_PARAMS, """{"application_id":"a1"}""")
                .putExtra(PushRouteMapper.EXTRA_NOTIFICATION_ID, "42"),
        )
        assertEquals("/agent-chat?open=notifications&notification_id=42&application_id=a1", controller.get().pendingLaunchRoute)
        ShadowLooper.idleMainLooper()
        // A later link reaches the page of its module, matched on the path without the query.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://jobapp.example/open?r=/preferences%3Fsrc%3Dmail")))
        // By then three WebViews exist, one each for "/", "/preferences" and "/interview".
        waitFor { webViews(controller.get().window.decorView).size == 3 }
        val pages = webViews(controller.get().window.decorView).map(::pageConfig).associateBy { it.getString("sidebarModuleRoute") }
        assertEquals(setOf("/", "/preferences", "/interview"), pages.keys)
        // initialRoute keeps the query while the module key is the bare path.
        assertEquals("/preferences?src=mail", pages.getValue("/preferences").getString("initialRoute"))
        // The /preferences page is configured without a native input bar.
        assertFalse(pages.getValue("/preferences").getBoolean("hasNativeInputBar"))
    }

    @Test
    fun unsafeOrUnknownRoutesAreDropped() {
        // A link on a different host is refused.
        assertNull(DeepLinkRouter.parseRoute(Uri.parse("https://evil.example/open?r=/resume")))
        // A path with a ".." segment is refused.
        assertNull(DeepLinkRouter.sanitize("/job/../settings"))
        // A path starting with "//" is refused.
        assertNull(DeepLinkRouter.sanitize("//evil.example/resume"))
        // An empty route with no params yields null.
        assertNull(PushRouteMapper.fromExtras("", null, null))
        // An unknown route falls back to "/".
        assertEquals("/", PushRouteMapper.fromExtras("unknown.route", null, "1"))
        // Here no notification_id is added, unlike the job.applications case with id 42.
        assertEquals("/agent-chat?open=notifications", PushRouteMapper.fromExtras("chat.notification", null, "x1"))
    }

    @Test
    fun phoneIsCheckedWithThePickedCountrysRule() {
        val hongKong = AuthCountries.all.first { it.code == "+852" }
        // For +852, eight digits enable submit and seven give the invalid-number hint.
        assertTrue(AuthUiState("51234567", agreed = true, country = hongKong).phoneSubmitEnabled)
        assertEquals("请输入正确的手机号码", AuthUiState("5123456", agreed = true, country = hongKong).phoneValidationHint)
        // Mainland numbers keep the mobile pattern, not only the length.
        assertEquals("请输入正确的手机号码", AuthUiState("23800138000", agreed = true).phoneValidationHint)
    }

    @Test
    fun notificationPermissionPolicy() {
        // Base case: API 33, permission not granted, app notifications on, service channel not
        // blocked, never asked.
        val base = PushPermissionSnapshot(33, runtimeGranted = false, appNotificationsEnabled = true, serviceChannelBlocked = false, requestedBefore = false)
        // Not granted and never asked gives NotDetermined. Once asked, it becomes Disabled.
        assertEquals(PushPermissionStatus.NotDetermined, PushPermissionPolicy.status(base))
        assertEquals(PushPermissionStatus.Disabled, PushPermissionPolicy.status(base.copy(requestedBefore = true)))
        // Below API 33 there is no runtime notification permission, so the same snapshot counts as
        // Enabled.
        assertEquals(PushPermissionStatus.Enabled, PushPermissionPolicy.status(base.copy(sdkInt = 32)))
        // A blocked service channel gives Disabled even with the permission granted.
        assertEquals(PushPermissionStatus.Disabled, PushPermissionPolicy.status(base.copy(runtimeGranted = true, serviceChannelBlocked = true)))
        // NotDetermined leads to a runtime request on API 33 and to the settings screen on API 32.
        assertEquals(PushRequestAction.RequestRuntime, PushPermissionPolicy.requestAction(PushPermissionStatus.NotDetermined, 33))
        assertEquals(PushRequestAction.OpenSettings, PushPermissionPolicy.requestAction(PushPermissionStatus.NotDetermined, 32))
    }

    @Test
    fun sessionRefreshRotatesTokensAndARejectedTokenSignsOut() = runBlocking<Unit> {
        val backend = StubBackend().start()
        try {
            val (access, refresh) = backend.sessionFor("u1")
            app.sessionStore.save(StoredSession("u1", access, refresh, backend.baseURL, "release"))
            val coordinator = SessionAuthCoordinator(app.sessionStore)
            // refresh returns a new refresh token, and the refreshed session is saved to the
            // store.
            val refreshed = coordinator.refresh(app.sessionStore.snapshot())?.session
            assertNotEquals(refresh, refreshed?.refreshToken)
            assertEquals(refreshed, app.sessionStore.read())
            // The old refresh token was spent, so using it again signs the user out.
            app.sessionStore.save(refreshed!!.copy(refreshToken = refresh))
            // Reusing the spent token makes refresh return null and clears the stored session.
            assertNull(coordinator.refresh(app.sessionStore.snapshot()))
            assertNull(app.sessionStore.read())
        } finally {
            backend.stop()
        }
    }

    @Test
    fun legalPagesGetTheBridgeOnTheAppsOwnPageOnly() {
        val webView = WebView(app)
        val client = LegalScreenWebViewClient(NativeBridgeContext("u1", "release", "1", "http://127.0.0.1:1", "", "", anonymousId = "a1"))
        // A page on another host gets no script evaluated.
        client.onPageStarted(webView, "https://outside.example/terms", null)
        assertNull(shadowOf(webView).lastEvaluatedJavascript)
        // The app's entry URL with a #/legal route gets a script containing
        // __ZHIYA_NATIVE_CONFIG__.
        client.onPageStarted(webView, AppConfig.h5EntryUrl(app) + "#/legal/privacy", null)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("__ZHIYA_NATIVE_CONFIG__"))
    }
}
