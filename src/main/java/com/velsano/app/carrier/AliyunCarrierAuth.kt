/*
 * Implements CarrierAuth on top of PhoneNumberAuthHelper, turning the SDK's callback-driven
 * one-click login into a single suspend call. prepare and fetchCarrierToken both switch to the
 * main dispatcher and run prepareOnMain, which registers the secret and the auth page UI once and
 * then restarts the environment check. SDK codes arrive through sdkListener into
 * handleSdkCallback, and page clicks arrive in uiClickListener. Terminal outcomes from both reach
 * settle, which resumes the one coroutine stored in pending, so requestLoginToken must set pending
 * before calling getLoginToken and guards the wait with a watchdog timeout.
 */
package com.velsano.app.carrier

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.Log
import com.mobile.auth.gatewayauth.AuthUIConfig
import com.mobile.auth.gatewayauth.AuthUIControlClickListener
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.mobile.auth.gatewayauth.PreLoginResultListener
import com.mobile.auth.gatewayauth.TokenResultListener
import com.mobile.auth.gatewayauth.model.TokenRet
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 阿里云一键登录实现。
 *
 * 关键设计点：
 * 1) [getLoginToken] 回调是异步的；协程用 [suspendCancellableCoroutine] 桥接，单次请求。
 * 2) [pending] 用 [PendingRequest] 包装，协程取消时能判断是不是当前请求。
 * 3) 除 SDK 内部 timeout (10s) 外，再用 [withTimeoutOrNull] 加外部 watchdog (15s)，
 *    防止 SDK 不回调时调用方一直挂起。
 * 4) [hasSecret] 即 [isConfigured]，运行期不会变。
 * 5) 关于 [accelerated]：accelerateLoginPage 只调一次，SDK 多次回调 600024 时不重复预取。
 */
class AliyunCarrierAuth(context: Context, private val secret: String) : CarrierAuth {

  private val appContext = context.applicationContext
  /**
   * Computed once from the constructor argument, so a blank secret makes isConfigured false for
   * the whole lifetime of the instance.
   */
  private val hasSecret = secret.isNotBlank()

  /**
   * Must stay lazy because sdkListener is declared further down: an eager initializer would run
   * before that field is assigned and pass the SDK a null listener.
   */
  private val helper: PhoneNumberAuthHelper by lazy {
    PhoneNumberAuthHelper.getInstance(appContext, sdkListener)
  }

  /**
   * These flags are only ever set to true and never reset, so each guarded setup step runs at most
   * once per instance.
   */
  private var configured = false
  private var uiConfigured = false
  private var accelerated = false

  /** checkEnvAvailable 的结果，由 SDK 异步回调填充；null 表示尚未得到结果。 */
  private var envAvailable: Boolean? = null

  /** 每次请求分配递增 id；协程取消时仅当 id 与在飞请求一致才重置 pending。 */
  private var nextRequestId = 0

  private var pending: PendingRequest? = null

  private class PendingRequest(
    val id: Int,
    val continuation: CancellableContinuation<CarrierAuthResult>,
  )

  /** 授权页上的控件点击：700001 为"其他手机号登录"，700000 为用户返回/取消。 */
  private val uiClickListener = AuthUIControlClickListener { code, _, _ ->
    when (code) {
      // Any other control code falls through the when without settling, so the request keeps
      // waiting.
      CarrierAuthCodes.USER_SWITCH_ACCOUNT -> settle(CarrierAuthResult.SwitchAccount)
      CarrierAuthCodes.USER_CANCEL -> settle(CarrierAuthResult.Cancelled)
    }
  }

  /**
   * 拿结果的统一入口。所有终态（Success / Failed / Cancelled / SwitchAccount）走这里，
   * 只恢复一次当前挂起的请求，没有在飞请求时忽略。
   */
  private fun settle(result: CarrierAuthResult) {
    // Taking and clearing pending before resuming means a second terminal signal for the same
    // request, such as a click followed by a token failure, stops at this early return.
    val current = pending ?: return
    pending = null
    if (result is CarrierAuthResult.Success || result is CarrierAuthResult.Failed) {
      // Cancelled / SwitchAccount 由用户主动操作，不在这里收起授权页；
      // Success / Failed 需要主动 quit。
      helper.quitLoginPage()
    }
    current.continuation.resume(result)
  }

  private val sdkListener = object : TokenResultListener {
    // Success and failure share one path because the outcome is decided by the code inside the
    // JSON, not by which method fired.
    override fun onTokenSuccess(result: String) = handleSdkCallback(result)
    override fun onTokenFailed(result: String) = handleSdkCallback(result)
  }

  override fun isConfigured(): Boolean = hasSecret

  override suspend fun prepare() {
    // Returning here before touching helper means the SDK instance is never created when
    // unconfigured.
    if (!isConfigured()) return
    withContext(Dispatchers.Main.immediate) { prepareOnMain() }
  }

  override suspend fun fetchCarrierToken(activity: Activity): CarrierAuthResult =
    withContext(Dispatchers.Main.immediate) {
      if (!isConfigured()) return@withContext CarrierAuthResult.Failed(NOT_CONFIGURED_MESSAGE)

      // 保险：直接调用（未走 prepare）时也兜底初始化一次。
      prepareOnMain()
      // 环境不可用时不拉起授权页，直接返回失败。
      if (envAvailable == false) {
        // Only a definite false blocks here. A null, meaning the check just restarted in
        // prepareOnMain has not answered yet, still goes on to the login page.
        return@withContext CarrierAuthResult.Failed(CarrierAuthCodes.userMessage(CarrierAuthCodes.ENV_CHECK_FAIL))
      }

      // Suspends until settle, cancellation or the watchdog produces a result.
      requestLoginToken(activity)
    }

  // ---- internals ----------------------------------------------------------

  /** 在主线程调用。 */
  private fun prepareOnMain() {
    if (!configured) {
      configured = true
      // setAuthSDKInfo 只需调一次。
      helper.setAuthSDKInfo(secret)
    }
    if (!uiConfigured) {
      uiConfigured = true
      helper.setAuthPageUseDayLight(false)
      helper.setAuthUIConfig(buildAuthUiConfig())
      helper.setUIClickListener(uiClickListener)
    }
    // 每次都重新检查环境，不依赖旧结果：新结果到达前按未知（null）处理。
    envAvailable = null
    // The answer comes back through sdkListener as one of the two env codes handled in
    // handleSdkCallback.
    helper.checkEnvAvailable(2)
  }

  /**
   * SDK 回调统一入口（成功/失败走同一通道，靠 ret.code 分岔），解析异常按无结果处理。
   *
   * 两类非终态码单独处理：
   * - 600024: 环境检查成功 → 开始预取
   * - 600025: 环境不可用 → 记录状态后返回
   */
  private fun handleSdkCallback(raw: String) {
    // A malformed payload yields null, so ret?.code is null and the decision falls to
    // isTerminal(null) instead of an exception escaping the SDK callback.
    val ret = try {
      TokenRet.fromJson(raw)
    } catch (_: Throwable) {
      null
    }
    when (ret?.code) {
      CarrierAuthCodes.ENV_CHECK_SUCCESS -> {
        envAvailable = true
        // Every successful env check calls this, but the accelerated flag limits prefetching to
        // the first one.
        startAccelerating()
        return
      }
      CarrierAuthCodes.ENV_CHECK_FAIL -> {
        envAvailable = false
        return
      }
    }
    // Non-terminal codes return here and leave pending untouched, so the coroutine keeps waiting.
    if (!CarrierAuthCodes.isTerminal(ret?.code)) return
    settle(CarrierAuthCodes.toResult(ret?.code, ret?.token))
  }

  /** 预取一次授权页，加速后续拉起。 */
  private fun startAccelerating() {
    if (accelerated) return
    accelerated = true
    // The prefetch outcome is only logged; it changes no state and never settles a request.
    helper.accelerateLoginPage(ACCELERATE_TIMEOUT_MS, accelerateListener)
  }

  private val accelerateListener = object : PreLoginResultListener {
    override fun onTokenSuccess(token: String?) {
      Log.i(TAG, "预取号成功")
    }

    override fun onTokenFailed(token: String?, msg: String?) {
      Log.w(TAG, "预取号失败：$msg")
    }
  }

  private suspend fun requestLoginToken(activity: Activity): CarrierAuthResult {
    // Pre-increment gives ids 1, 2, 3 and so on, so a late cancellation handler from request 1
    // cannot clear a pending that now belongs to request 2.
    val id = ++nextRequestId
    // watchdog：SDK 内部有 10s timeout，外部再留 15s 守卫；超时得到 null。
    val terminal = withTimeoutOrNull(LOGIN_TOKEN_WATCHDOG_MS) {
      suspendCancellableCoroutine<CarrierAuthResult> { continuation ->
        // 先登记 pending 再调 getLoginToken——回调可能在 Main 上同步发出。
        pending = PendingRequest(id, continuation)
        // 协程被取消时清理 pending，避免之后的回调恢复已取消的请求。
        continuation.invokeOnCancellation {
          if (pending?.id == id) pending = null
        }
        // 每次请求前设置自己的 listener。
        helper.setAuthListener(sdkListener)
        // Its outcome arrives later through sdkListener or uiClickListener, and both lead to
        // settle.
        helper.getLoginToken(activity, LOGIN_TOKEN_TIMEOUT_MS)
      }
    }
    if (terminal == null) {
      // watchdog 超时：清掉 pending，收起授权页，返回超时失败。
      pending = null
      helper.quitLoginPage()
      return CarrierAuthResult.Failed(CarrierAuthCodes.userMessage(CarrierAuthCodes.WATCHDOG_TIMEOUT))
    }
    return terminal
  }

  private fun buildAuthUiConfig(): AuthUIConfig {
    // Built only once under the uiConfigured guard, so changes to these values apply only to a new
    // instance.
    return AuthUIConfig.Builder()
      .setPageBackgroundPath(PAGE_BACKGROUND)
      .setNavColor(Color.WHITE)
      .setNavText(NAV_TITLE)
      .setNavTextColor(COLOR_PRIMARY_TEXT)
      .setNavTextSizeDp(17)
      .setStatusBarColor(Color.WHITE)
      .setLightColor(true)
        .setLogoImgPath(LOGO_IMAGE)
      .setLogoWidth(72)
      .setLogoHeight(72)
      .setNumberColor(COLOR_PRIMARY_TEXT)
      .setNumberSizeDp(32)
      .setSloganTextColor(COLOR_MUTED_TEXT)
      .setSloganTextSizeDp(13)
      .setLogBtnText(LOGIN_ACTION)
      .setLogBtnTextColor(Color.WHITE)
      .setLogBtnTextSizeDp(16)
      .setLogBtnHeight(48)
      .setLogBtnMarginLeftAndRight(24)
      .setLogBtnBackgroundPath(LOGIN_BUTTON_BACKGROUND)
      .setSwitchAccText(SWITCH_ACTION)
      .setSwitchAccTextColor(COLOR_MUTED_TEXT)
      .setSwitchAccTextSizeDp(14)
        .setPrivacyBefore(PRIVACY_PREFIX)
        .setPrivacyTextSizeDp(13)
        .setAppPrivacyColor(COLOR_MUTED_TEXT, COLOR_BRAND)
      .create()
  }

  /**
   * Timeouts are in milliseconds. The two SDK values are Int, while the watchdog is Long because
   * withTimeoutOrNull takes a Long.
   */
  private companion object {
    const val TAG = "ZhiyaCarrierAuth"

    const val LOGIN_TOKEN_TIMEOUT_MS = 10_000
    const val ACCELERATE_TIMEOUT_MS = 8_000
    const val LOGIN_TOKEN_WATCHDOG_MS = 15_000L

    const val NAV_TITLE = "职芽"
    const val LOGIN_ACTION = "一键登录"
    const val SWITCH_ACTION = "其他手机号登录"
    const val PRIVACY_PREFIX = "我已阅读并同意"
    /** 未填密钥时作为 [CarrierAuthResult.Failed] 的 message 返回。 */
    const val NOT_CONFIGURED_MESSAGE = "一键登录暂不可用，请使用手机号登录"

    /** 资源名以字符串引用。 */
    const val PAGE_BACKGROUND = "auth_page_bg"
    const val LOGO_IMAGE = "brand_app_icon"
    const val LOGIN_BUTTON_BACKGROUND = "auth_login_btn_bg"

    /**
     * Parsed once when the companion initialises and shared by every instance.
     */
    val COLOR_PRIMARY_TEXT = Color.parseColor("#111111")
    val COLOR_MUTED_TEXT = Color.parseColor("#888888")
    val COLOR_BRAND = Color.parseColor("#28B800")
  }
}
