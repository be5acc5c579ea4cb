/*
 * Wraps the HeytapPushManager SDK as a PushProvider. ensureRegistration runs on the main
 * dispatcher under a mutex: it returns an existing register ID if there is one, otherwise it
 * initializes the SDK, calls register and suspends until the shared callback completes the single
 * pending waiter or 15 seconds pass. Successful registrations also notify every attached listener
 * of the token. attach installs the same callback object that register passes.
 */
package com.velsano.app.push.providers.oppo

import android.content.Context
import android.util.Log
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.velsano.app.push.PushAvailability
import com.velsano.app.push.PushProvider
import com.velsano.app.push.PushProviderId
import com.velsano.app.push.PushProviderListener
import com.velsano.app.push.PushRegistrationResult
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OppoPushProvider(
  context: Context,
  private val appKey: String,
  private val appSecret: String
) : PushProvider {

  override val id: PushProviderId = PushProviderId.Oppo
  override fun isConfigured(): Boolean = OppoPushContract.isConfigured(appKey, appSecret)

  private val appContext = context.applicationContext
  private val listeners = CopyOnWriteArrayList<PushProviderListener>()
  /**
   * Guards waiter; callback methods and cancellation handlers touch it only inside
   * synchronized(waiterLock).
   */
  private val waiterLock = Any()
  private val registrationMutex = Mutex()
  /**
   * Not synchronized; both callers of ensureInitialized run it inside
   * withContext(Dispatchers.Main.immediate).
   */
  private var initialized = false
  /**
   * At most one pending handler, since registrationMutex serializes awaitRegistration.
   */
  private var waiter: ((PushRegistrationResult) -> Unit)? = null

  private val callback = object : ICallBackResultService {
    override fun onRegister(code: Int, registerId: String?, appId: String?, packageName: String?) {
      val result = OppoPushContract.toRegistrationResult(code, registerId)
      // The waiter is completed before listeners hear of a Registered token; failed results reach
      // only the waiter.
      completeWaiter(result)
      if (result is PushRegistrationResult.Registered) {
        listeners.forEach { it.onTokenChanged(result.token) }
      }
    }

    override fun onUnRegister(code: Int, appId: String?, packageName: String?) {}
    override fun onGetPushStatus(code: Int, status: Int) {}
    override fun onGetNotificationStatus(code: Int, status: Int) {}
    // Errors resolve a pending registration as Failed but never notify listeners.
    override fun onError(code: Int, errorMsg: String?, appId: String?, packageName: String?) {
      completeWaiter(
        PushRegistrationResult.Failed(
          code = code,
          message = errorMsg ?: "OPPO register 失败（onError）",
        )
      )
    }

    override fun onSetPushTime(code: Int, time: String?) {}
  }

  override suspend fun availability(): PushAvailability = withContext(Dispatchers.Main.immediate) {
    // Unconfigured keys short-circuit without initializing the SDK.
    if (!isConfigured()) return@withContext PushAvailability.Unsupported
    ensureInitialized()
    if (HeytapPushManager.isSupportPush(appContext)) PushAvailability.Supported else PushAvailability.Unsupported
  }

  override fun attach(listener: PushProviderListener) {
    listeners += listener
    // 接管本进程的 callback。
    if (isConfigured()) HeytapPushManager.setPushCallback(callback)
  }

  override suspend fun ensureRegistration(): PushRegistrationResult {
    if (!isConfigured()) {
      return PushRegistrationResult.Failed(code = null, message = "未配置 OPPO AppKey / AppSecret")
    }
    return withContext(Dispatchers.Main.immediate) {
      registrationMutex.withLock {
        // A blank register ID counts as absent and triggers a fresh register.
        val existing = HeytapPushManager.getRegisterID()?.takeIf { it.isNotBlank() }
        if (existing != null) {
          return@withLock PushRegistrationResult.Registered(existing)
        }
        ensureInitialized()
        awaitRegistration()
      }
    }
  }

  private suspend fun awaitRegistration(): PushRegistrationResult {
    return withTimeoutOrNull(REGISTER_TIMEOUT_MS) {
      suspendCancellableCoroutine<PushRegistrationResult> { continuation ->
        val handler: (PushRegistrationResult) -> Unit = { result ->
          if (continuation.isActive) continuation.resume(result)
        }
        // Set before register so an immediate callback still finds the handler.
        synchronized(waiterLock) { waiter = handler }
        continuation.invokeOnCancellation {
          // Clears only its own handler.
          synchronized(waiterLock) { if (waiter === handler) waiter = null }
        }
        HeytapPushManager.register(appContext, appKey, appSecret, callback)
      }
    }.also {
      // Runs on both success and timeout, so no stale handler survives; a null (timeout) result
      // becomes Failed with the 15000 ms message.
      synchronized(waiterLock) { waiter = null }
    } ?: PushRegistrationResult.Failed(code = null, message = "OPPO register 超时（${REGISTER_TIMEOUT_MS}ms）")
  }

  private fun completeWaiter(result: PushRegistrationResult) {
    // Takes and clears the handler under the lock, then invokes it outside; a second callback
    // finds null and is ignored.
    val current = synchronized(waiterLock) {
      val w = waiter
      waiter = null
      w
    }
    current?.invoke(result)
  }

  private fun ensureInitialized() {
    if (initialized) return
    Log.i(TAG, "初始化 OPPO PUSH SDK（version=${HeytapPushManager.getSDKVersionName()}）")
    HeytapPushManager.init(appContext, /* debug= */ false)
    initialized = true
  }

  private companion object {
    const val TAG = "OppoPush"
    /**
     * 15_000 ms, i.e. 15 seconds, bounds each register attempt.
     */
    const val REGISTER_TIMEOUT_MS = 15_000L
  }
}
