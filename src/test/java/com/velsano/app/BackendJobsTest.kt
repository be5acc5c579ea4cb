/*
 * Exercises the HTTP clients against a StubBackend started per test. It covers SMS and
 * review-password sign-in, the notification inbox, push-token registration, signed H5 manifests,
 * and the bridge's message handling. token is an access token the stub issues for u1, used
 * wherever a call needs auth.
 */
package com.velsano.app

import com.velsano.app.auth.AuthApi
import com.velsano.app.auth.AuthApiContract
import com.velsano.app.auth.AuthApiException
import com.velsano.app.bridge.BridgeDependencies
import com.velsano.app.bridge.BridgeHandler
import com.velsano.app.bridge.NativeBridgeContext
import com.velsano.app.h5runtime.H5Manifest
import com.velsano.app.h5runtime.H5RuntimeConfig
import com.velsano.app.notifications.AgentNotificationApi
import com.velsano.app.notifications.AgentNotificationApiException
import com.velsano.app.push.PushDeviceApi
import com.velsano.app.push.PushDeviceApiException
import com.velsano.app.push.PushDeviceInfo
import com.velsano.stub.StubBackend
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val backend = StubBackend().start()
    /**
     * sessionFor returns a pair, and its first item is the access token.
     */
    private val token = backend.sessionFor("u1").first

    @After
    fun stop() = backend.stop()

    /**
     * runCatching plus a safe cast: success and an exception of the wrong type both give null,
     * which becomes an AssertionError naming the expected type. The block is not suspending, so
     * each call inside wraps its own runBlocking.
     */
    private inline fun <reified T : Throwable> failure(block: () -> Unit): T =
        runCatching(block).exceptionOrNull() as? T ?: throw AssertionError("expected ${T::class.simpleName}")

    @Test
    fun smsSignInErrorsMapToTheirMessages(): Unit = runBlocking {
        val api = AuthApi(backend.baseURL)
        // A three-digit mainland number is rejected with the invalid-number message.
        assertEquals("请输入正确的手机号码", failure<AuthApiException> { runBlocking { api.sendSmsCode("+86", "123") } }.message)
        api.sendSmsCode("+86", "13900139000")
        // Numbers of other regions are checked with their own length, not the mainland pattern.
        api.sendSmsCode("+852", "51234567")
        // For +852, eight digits pass and seven are rejected.
        assertEquals("请输入正确的手机号码", failure<AuthApiException> { runBlocking { api.sendSmsCode("+852", "5123456") } }.message)
        // A code that does not match maps to the wrong-or-expired message.
        assertEquals("验证码错误或已过期", failure<AuthApiException> { runBlocking { api.verifySmsCode("+86", "13900139000", "000000x") } }.message)
        // Starting then stopping a second stub gives a base URL with nothing listening. The
        // request fails at connection time and maps to the network-failure message.
        val down = StubBackend().start().apply { stop() }
        assertEquals("网络连接失败，请稍后重试", failure<AuthApiException> { runBlocking { AuthApi(down.baseURL).sendSmsCode("+86", "13900139000") } }.message)
    }

    @Test
    fun reviewAccountSignsInWithPassword() = runBlocking<Unit> {
        // Entering a number in reviewPasswords makes the stub ask for a password for it instead of
        // an SMS code.
        backend.reviewPasswords["19900000000"] = "pw-1"
        val api = AuthApi(backend.baseURL)
        assertEquals(AuthApiContract.VerificationMethod.ReviewPassword, api.requestPhoneChallenge("+86", "19900000000"))
        assertEquals(AuthApiContract.VerificationMethod.SmsCode, api.requestPhoneChallenge("+86", "13900139000"))
        // A wrong password throws AuthApiException.
        failure<AuthApiException> { runBlocking { api.verifyPhoneCredential("+86", "19900000000", "wrong") } }
        val result = api.verifyPhoneCredential("+86", "19900000000", "pw-1") as AuthApiContract.SmsVerifyResult.Success
        assertEquals("u-19900000000", result.userId)
    }

    @Test
    fun inboxConsumesOnceAndClearsAll(): Unit = runBlocking {
        val api = AgentNotificationApi(backend.baseURL, token)
        // The stub's inbox starts with ids 1, 2 and 3.
        assertEquals(listOf(1L, 2L, 3L), api.fetch().map { it.id })
        assertTrue(api.consume(1).contains("简历投递进度更新"))
        // Consuming the same id a second time gives status 409.
        assertEquals(409, failure<AgentNotificationApiException> { runBlocking { api.consume(1) } }.status)
        api.dismissAll()
        assertTrue(api.fetch().isEmpty())
    }

    @Test
    fun pushTokenRegistersUnregistersAndNeedsAuth(): Unit = runBlocking {
        val device = PushDeviceInfo("com.velsano.app", "install-1", "1.0", "15", "model", "brand")
        // The stub keys stored tokens by installation id and provider, here "install-1/oppo".
        PushDeviceApi().register(backend.baseURL, token, device, "oppo", "reg-1")
        assertEquals("reg-1", backend.pushTokens["install-1/oppo"]?.getString("token"))
        PushDeviceApi().unregister(backend.baseURL, token, device, "oppo")
        assertTrue(backend.pushTokens.isEmpty())
        // An access token the stub never issued gives status 401.
        val denied = failure<PushDeviceApiException> { runBlocking { PushDeviceApi().register(backend.baseURL, "bad", device, "oppo", "reg-1") } }
        assertEquals(401, denied.status)
    }

    @Test
    fun h5ManifestVerifiesOnlyWithTheSigningKey() {
        val raw = H5RuntimeConfig.UrlFetcher().getText(H5RuntimeConfig.manifestUrl(backend.baseURL))
        val verified = H5Manifest.verify(raw) { backend.publicKey }
        assertTrue(verified.toString(), verified is H5Manifest.Result.Ok)
        // The app's built-in key did not sign the stub's manifest.
        assertTrue(H5Manifest.verify(raw) { H5RuntimeConfig.publicKeyFor(it) } is H5Manifest.Result.Rejected)
        // Reversing the signature changes only that field, so rejection must come from the
        // signature check.
        val tampered = JSONObject(raw).put("signature", JSONObject(raw).getString("signature").reversed()).toString()
        assertTrue(H5Manifest.verify(tampered) { backend.publicKey } is H5Manifest.Result.Rejected)
    }

    @Test
    fun bridgeAnswersContextAndRejectsUnknownMethods() {
        val context = NativeBridgeContext("u1", "release", "1", backend.baseURL, token, "", anonymousId = "a")
        val deps = BridgeDependencies({ context })
        // The reply is returned directly, and !! fails the test if it is null. The trailing lambda
        // is passed empty.
        val reply = JSONObject(BridgeHandler().handleMessageAsync("1", "auth.getContext", null, deps) {}!!)
        assertEquals("u1", reply.getJSONObject("payload").getString("userId"))
        // An unknown method answers ok false with error code unsupported_method.
        val unknown = JSONObject(BridgeHandler().handleMessageAsync("2", "foo.bar", null, deps) {}!!)
        assertFalse(unknown.getBoolean("ok"))
        assertEquals("unsupported_method", unknown.getJSONObject("error").getString("code"))
    }
}
