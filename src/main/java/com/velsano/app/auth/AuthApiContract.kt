/*
 * Builds the JSON request bodies for the login, refresh, WeChat and logout endpoints, and parses
 * their responses into sealed result types. The object holds no mutable state: builders only
 * serialize their arguments, and parsers read a response string. Every parser wraps `JSONObject`
 * construction in `runCatching`, so malformed or non-object input becomes a null or failure value
 * instead of an exception. Responses that carry a login must have non-empty access and refresh
 * tokens plus a user id, or they collapse into a result holding `GENERIC_ERROR`.
 */
package com.velsano.app.auth

import org.json.JSONException
import org.json.JSONObject

/**
 * 首屏登录 API 合约：请求 body 构造与响应解析。
 * Challenge 响应以 verification_method 作为分支点。
 */
object AuthApiContract {

    /** 固定的通用错误文字。 */
    private const val GENERIC_ERROR = "登录失败，请稍后重试"

    /** 中国大陆手机号验证：1[3-9]\d{9}。 */
    private val PHONE_REGEX = Regex("^1[3-9]\\d{9}$")

    // ─── 请求 body ───────────────────────────────────────────────────────────

    /** 发送验证码请求 body。 */
    fun smsSendBody(countryCode: String, phone: String): String =
        JSONObject()
            .put("country_code", countryCode)
            .put("phone", phone)
            .toString()

    /** 验证请求 body（phone 模式）。 */
    fun smsVerifyBody(countryCode: String, phone: String, code: String): String =
        JSONObject()
            .put("country_code", countryCode)
            .put("phone", phone)
            .put("code", code)
            .toString()

    /** Challenge 请求 body。 */
    fun challengeBody(countryCode: String, phone: String): String =
        JSONObject()
            .put("country_code", countryCode)
            .put("phone", phone)
            .toString()

    /**
     * 手机号 + credential 验证 body。
     *
     * `wechatState`（可选）非空时加入 `wechat_state`；为空时省略。
     */
    fun phoneVerifyBody(
        countryCode: String,
        phone: String,
        credential: String,
        wechatState: String? = null,
    ): String {
        // `JSONObject.put` returns the same instance, so the chained calls all fill one object
        // that the optional key below can still be added to.
        val body = JSONObject()
            .put("country_code", countryCode)
            .put("phone", phone)
            .put("credential", credential)
        // `isNullOrEmpty` treats "" the same as null, so the key is left out entirely rather than
        // sent as an empty string; the check also smart-casts `wechatState` to non-null for `put`.
        if (!wechatState.isNullOrEmpty()) {
            body.put("wechat_state", wechatState)
        }
        return body.toString()
    }

    /** Refresh token 请求 body。 */
    fun refreshTokenBody(refreshToken: String): String =
        JSONObject()
            .put("refresh_token", refreshToken)
            .toString()

    /** 微信登录请求 body。 */
    fun wechatSignInBody(code: String): String =
        JSONObject()
            .put("code", code)
            .toString()

    /** 微信合并确认 body，只含 `merge_token`。 */
    @Throws(JSONException::class)
    fun wechatConfirmMergeBody(mergeToken: String): String =
        JSONObject()
            .put("merge_token", mergeToken)
            .toString()

    /**
     * 运营商一键登录请求 body。
     *
     * `wechat_state`（可选）非空时加入；为空时省略。
     */
    fun carrierSignInBody(carrierToken: String, wechatState: String?): String {
        // Only `carrier_token` is always present; `wechat_state` follows the same omit-when-empty
        // rule as in `phoneVerifyBody`.
        val body = JSONObject().put("carrier_token", carrierToken)
        if (!wechatState.isNullOrEmpty()) {
            body.put("wechat_state", wechatState)
        }
        return body.toString()
    }

    /** 登出请求 body。为空的字段不加入。 */
    fun logoutBody(
        refreshToken: String?,
        appId: String? = null,
        installationId: String? = null,
    ): String {
        // Each field is checked on its own, so any subset can appear; with all three null or empty
        // the result is "{}".
        val body = JSONObject()
        if (!refreshToken.isNullOrEmpty()) {
            body.put("refresh_token", refreshToken)
        }
        if (!appId.isNullOrEmpty()) {
            body.put("app_id", appId)
        }
        if (!installationId.isNullOrEmpty()) {
            body.put("installation_id", installationId)
        }
        return body.toString()
    }

    // ─── 本地验证 ──────────────────────────────────────────────────────────────

    /** 中国大陆手机号验证。 */
    fun isValidChinaMainlandPhone(phone: String): Boolean =
        PHONE_REGEX.matches(phone)

    // ─── Mask ───────────────────────────────────────────────────────────────

    /** 手机号 mask。长度 < 7 返回原样。 */
    fun maskPhone(phone: String): String {
        // For "13812345678", the first three and last four characters are kept, giving
        // "138****5678". A 7-character input such as "1234567" becomes "123****4567", which is
        // longer and hides nothing. Inputs of length 6 or less are returned unchanged.
        if (phone.length < 7) return phone
        val head = phone.take(3)
        val tail = phone.takeLast(4)
        return "$head****$tail"
    }

    // ─── Challenge 响应分析 ──────────────────────────────────────────────────

    /** Challenge 响应 verification_method 枚举。 */
    enum class VerificationMethod {
        /**
         * Each constant maps from one exact wire string in `parseChallengeResponse`.
         */
        SmsCode, ReviewPassword;
    }

    /** 分析 Challenge 响应。无法解析或未知值返回 null。 */
    fun parseChallengeResponse(body: String): VerificationMethod? {
        // `optString` with a "" default turns a missing key into the `else` branch, so both absent
        // and unrecognized methods yield null. The comparison is case-sensitive.
        val obj = runCatching { JSONObject(body) }.getOrNull() ?: return null
        return when (obj.optString("verification_method", "")) {
            "sms_code" -> VerificationMethod.SmsCode
            "review_password" -> VerificationMethod.ReviewPassword
            else -> null
        }
    }

    // ─── 验证响应分析 ──────────────────────────────────────────────────────────

    /** 验证结果。解析失败时 Invalid 携带 GENERIC_ERROR。 */
    sealed interface SmsVerifyResult {
        data class Success(
            val userId: String,
            val accessToken: String,
            val refreshToken: String,
            val phoneMasked: String,
            val nickname: String,
        ) : SmsVerifyResult

        data class Invalid(val message: String) : SmsVerifyResult
    }

    /** 验证响应分析。成功 Success，否则 Invalid(GENERIC_ERROR)。 */
    fun parseSmsVerifyResponse(body: String): SmsVerifyResult {
        val obj = runCatching { JSONObject(body) }.getOrNull()
            ?: return SmsVerifyResult.Invalid(GENERIC_ERROR)
        // `optJSONObject` returns null when the key is missing or not an object, and this is
        // caught by the check below.
        val tokens = obj.optJSONObject("tokens")
        val user = obj.optJSONObject("user")
        // When `tokens` is null the safe call skips `optString` and `orEmpty` turns the null into
        // "", so every later check can be a plain emptiness test.
        val accessToken = tokens?.optString("access_token", "").orEmpty()
        val refToken = tokens?.optString("refresh_token", "").orEmpty()
        val userId = user?.optString("id", "").orEmpty()
        // Returning early when `user` is null lets the compiler smart-cast `user` to non-null in
        // the `Success` construction below.
        if (tokens == null || user == null ||
            accessToken.isEmpty() || refToken.isEmpty() || userId.isEmpty()
        ) {
            return SmsVerifyResult.Invalid(GENERIC_ERROR)
        }
        return SmsVerifyResult.Success(
            userId = userId,
            accessToken = accessToken,
            refreshToken = refToken,
            phoneMasked = user.optString("phone_masked", ""),
            nickname = user.optString("nickname", ""),
        )
    }

    // ─── Token Refresh ─────────────────────────────────────────────────────

    /** Token refresh 结果。 */
    sealed interface TokenRefreshResult {
        data class Success(
            val accessToken: String,
            val refreshToken: String,
        ) : TokenRefreshResult

        data object Unauthorized : TokenRefreshResult

        data class Failed(val message: String) : TokenRefreshResult
    }

    /** Refresh token 响应解析。 */
    fun parseTokenRefreshResponse(body: String): TokenRefreshResult {
        val obj = runCatching { JSONObject(body) }.getOrNull()
            ?: return TokenRefreshResult.Failed(GENERIC_ERROR)
        // Unlike the verify and WeChat responses, the refresh response carries both tokens at the
        // top level rather than under a `tokens` object.
        val access = obj.optString("access_token", "")
        val ref = obj.optString("refresh_token", "")
        // Both tokens must be non-empty: a response carrying only a new access token becomes
        // `Failed`, not a partial `Success`.
        if (access.isEmpty() || ref.isEmpty()) {
            return TokenRefreshResult.Failed(GENERIC_ERROR)
        }
        return TokenRefreshResult.Success(accessToken = access, refreshToken = ref)
    }

    // ─── 微信登录响应 ────────────────────────────────────────────────

    /**
     * 微信登录结果。
     *
     * - [Success] = 响应带 tokens + user。
     * - [PendingBind] = `pending_bind: true` + `wechat_state`。
     * - [Failed] = 解析失败，message 为 GENERIC_ERROR。
     */
    sealed interface WechatSignInResult {
        data class Success(
            val userId: String,
            val accessToken: String,
            val refreshToken: String,
            val phoneMasked: String,
            val nickname: String,
        ) : WechatSignInResult

        data class PendingBind(val wechatState: String) : WechatSignInResult

        data class Failed(val message: String) : WechatSignInResult
    }

    /**
     * 微信登录响应解析。`pending_bind` 分支优先处理，此时不需要
     * `tokens` / `user`。
     */
    fun parseWechatSignInResponse(body: String): WechatSignInResult {
        val obj = runCatching { JSONObject(body) }.getOrNull()
            ?: return WechatSignInResult.Failed(GENERIC_ERROR)
        // This check runs before any token validation, so a `pending_bind` response needs neither
        // `tokens` nor `user`. A missing `wechat_state` yields `PendingBind("")`; passing that to
        // `phoneVerifyBody` or `carrierSignInBody` would then leave the key out of the body.
        if (obj.optBoolean("pending_bind", false)) {
            return WechatSignInResult.PendingBind(
                wechatState = obj.optString("wechat_state", ""),
            )
        }
        // From here on the rules match `parseSmsVerifyResponse`: nested `tokens` and `user`
        // objects, three required non-empty values, and optional display fields.
        val tokens = obj.optJSONObject("tokens")
        val user = obj.optJSONObject("user")
        val accessToken = tokens?.optString("access_token", "").orEmpty()
        val refToken = tokens?.optString("refresh_token", "").orEmpty()
        val userId = user?.optString("id", "").orEmpty()
        if (tokens == null || user == null ||
            accessToken.isEmpty() || refToken.isEmpty() || userId.isEmpty()
        ) {
            return WechatSignInResult.Failed(GENERIC_ERROR)
        }
        return WechatSignInResult.Success(
            userId = userId,
            accessToken = accessToken,
            refreshToken = refToken,
            phoneMasked = user.optString("phone_masked", ""),
            nickname = user.optString("nickname", ""),
        )
    }
}
