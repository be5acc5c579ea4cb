/*
 * Checks two push rules under Robolectric: which provider the selector picks, and that token sync
 * sends a token to the server only when it changes. The second test wraps the real PushDeviceApi
 * in a transport that records each registered token. It then drives a MutableStateFlow of
 * registration states and waits until the recorded list reaches the expected values.
 */
package com.velsano.app

import com.velsano.app.auth.SessionAuthCoordinator
import com.velsano.app.auth.StoredSession
import com.velsano.app.push.PrefsPushSyncStore
import com.velsano.app.push.PushDeviceApi
import com.velsano.app.push.PushDeviceInfo
import com.velsano.app.push.PushDeviceTransport
import com.velsano.app.push.PushProviderId
import com.velsano.app.push.PushProviderSelector
import com.velsano.app.push.PushRegistrationStore
import com.velsano.app.push.PushTokenSyncCoordinator
import com.velsano.app.push.providers.oppo.OppoPushProvider
import com.velsano.stub.StubBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PushRulesTest {
    private val app get() = RuntimeEnvironment.getApplication() as ZhiyaApplication

    @Test
    fun selectorSkipsAnUnconfiguredProvider() = runBlocking<Unit> {
        val configured = OppoPushProvider(app, "key", "secret")
        // Empty key and secret are skipped in favour of the configured provider. A provider with a
        // secret but no key leaves nothing to select, so the result is null.
        assertSame(configured, PushProviderSelector.select(listOf(OppoPushProvider(app, "", ""), configured)))
        assertEquals(null, PushProviderSelector.select(listOf(OppoPushProvider(app, "", "secret"))))
    }

    @Test
    fun tokenIsSentOnlyWhenItChanges() {
        val backend = StubBackend().start()
        // A Main.immediate scope like the application's, cancelled in finally so no sync coroutine
        // outlives the test.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        try {
            val calls = mutableListOf<String>()
            val transport = object : PushDeviceTransport {
                override suspend fun register(baseURL: String, accessToken: String, device: PushDeviceInfo, provider: String, token: String) {
                    PushDeviceApi().register(baseURL, accessToken, device, provider, token)
                    // The token is recorded after the HTTP call returns, so a failed registration
                    // is not counted.
                    calls += token
                }

                override suspend fun unregister(baseURL: String, accessToken: String, device: PushDeviceInfo, provider: String) =
                    PushDeviceApi().unregister(baseURL, accessToken, device, provider)
            }
            // The first state already holds token t1.
            val tokens = MutableStateFlow<PushRegistrationStore.State?>(PushRegistrationStore.State(PushProviderId.Oppo, "t1"))
            val (access, refresh) = backend.sessionFor("u9")
            // The saved session is issued by the stub, so registration calls carry an access token
            // the stub accepts.
            app.sessionStore.save(StoredSession("u9", access, refresh, backend.baseURL, "release"))
            val sync = PushTokenSyncCoordinator(
                app.sessionStore, SessionAuthCoordinator(app.sessionStore), { tokens.value },
                PushDeviceInfo("com.velsano.app", "install-9", "1", "15", "m", "b"), PrefsPushSyncStore(app), scope, transport = transport,
            )
            sync.observe(app.sessionStore.current, tokens)
            waitFor { calls == listOf("t1") }
            // A manual sync with t1 unchanged must not send again. After a 200 ms pause and a
            // looper idle, calls still holds one entry.
            sync.requestSync()
            Thread.sleep(200)
            ShadowLooper.idleMainLooper()
            assertEquals(listOf("t1"), calls)
            // Changing the token to t2 triggers a second registration, and the stub then stores t2
            // under "install-9/oppo".
            tokens.value = PushRegistrationStore.State(PushProviderId.Oppo, "t2")
            waitFor { calls == listOf("t1", "t2") }
            assertEquals("t2", backend.pushTokens["install-9/oppo"]?.getString("token"))
        } finally {
            scope.cancel()
            backend.stop()
        }
    }
}
