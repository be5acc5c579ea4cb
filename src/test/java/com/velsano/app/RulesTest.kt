package com.velsano.app

import android.content.Intent
import android.net.Uri
import com.velsano.app.auth.SessionAuthCoordinator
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
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as ZhiyaApplication

    @Test
    fun deepLinksAndPushTapsRouteTheActivity() {
        PrivacyConsentStore(app).grant()
        val controller = Robolectric.buildActivity(
            MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://jobapp.example/open?r=/interview/abc&open=report")),
        ).setup()
        assertEquals("/interview/abc?open=report", controller.get().pendingLaunchRoute)
        controller.newIntent(
            Intent().putExtra(PushRouteMapper.EXTRA_ROUTE, "job.applications")
                .putExtra(PushRouteMapper.EXTRA_ROUTE_PARAMS, """{"application_id":"a1"}""")
                .putExtra(PushRouteMapper.EXTRA_NOTIFICATION_ID, "42"),
        )
        assertEquals("/agent-chat?open=notifications&notification_id=42&application_id=a1", controller.get().pendingLaunchRoute)
    }

    @Test
    fun unsafeOrUnknownRoutesAreDropped() {
        assertNull(DeepLinkRouter.parseRoute(Uri.parse("https://evil.example/open?r=/resume")))
        assertNull(DeepLinkRouter.sanitize("/job/../settings"))
        assertNull(DeepLinkRouter.sanitize("//evil.example/resume"))
        assertNull(PushRouteMapper.fromExtras("", null, null))
        assertEquals("/", PushRouteMapper.fromExtras("unknown.route", null, "1"))
        assertEquals("/agent-chat?open=notifications", PushRouteMapper.fromExtras("chat.notification", null, "x1"))
    }

    @Test
    fun notificationPermissionPolicy() {
        val base = PushPermissionSnapshot(33, runtimeGranted = false, appNotificationsEnabled = true, serviceChannelBlocked = false, requestedBefore = false)
        assertEquals(PushPermissionStatus.NotDetermined, PushPermissionPolicy.status(base))
        assertEquals(PushPermissionStatus.Disabled, PushPermissionPolicy.status(base.copy(requestedBefore = true)))
        assertEquals(PushPermissionStatus.Enabled, PushPermissionPolicy.status(base.copy(sdkInt = 32)))
        assertEquals(PushPermissionStatus.Disabled, PushPermissionPolicy.status(base.copy(runtimeGranted = true, serviceChannelBlocked = true)))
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
            val refreshed = coordinator.refresh(app.sessionStore.snapshot())?.session
            assertNotEquals(refresh, refreshed?.refreshToken)
            assertEquals(refreshed, app.sessionStore.read())
            // The old refresh token was spent, so using it again signs the user out.
            app.sessionStore.save(refreshed!!.copy(refreshToken = refresh))
            assertNull(coordinator.refresh(app.sessionStore.snapshot()))
            assertNull(app.sessionStore.read())
        } finally {
            backend.stop()
        }
    }
}
