/*
 * Sends the app's sign-in, token refresh and logout requests as JSON POSTs over HttpURLConnection,
 * and turns the replies into results or AuthApiException. Each public call moves to the IO
 * dispatcher and opens one connection through withConnection. It writes a body built by
 * AuthApiContract, then reads the status, which happens only after writeBody has closed the output
 * stream. withNetworkError wraps every exchange so IO failures surface as one network message, and
 * parseErrorWithCode maps the server's error JSON to fixed user-facing text plus the API code.
 */
package com.velsano.app.auth

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Paths are appended to apiBaseURL by plain string concatenation, so a base URL ending in a slash
 * gives a double slash before "api".
 */
class AuthApi(
    private val apiBaseURL: String,
) {
    /**
     * Any 2xx counts as success and the response body is never read. Any other status throws
     * AuthApiException with only the mapped message, not the API code.
     */
    suspend fun sendSmsCode(
        countryCode: String,
        phone: String,
    ): Unit = withContext(Dispatchers.IO) {
        withNetworkError {
            withConnection(SMS_SEND_PATH) { connection ->
                connection.doOutput = true
                writeBody(connection, AuthApiContract.smsSendBody(countryCode, phone))
                val code = connection.responseCode
                if (code !in 200..299) {
                    throw AuthApiException(parseError(connection, code))
                }
            }
        }
    }

    suspend fun verifySmsCode(
        countryCode: String,
        phone: String,
        code: String,
    ): AuthApiContract.SmsVerifyResult = withContext(Dispatchers.IO) {
        withNetworkError {
            withConnection(SMS_VERIFY_PATH) { connection ->
                connection.doOutput = true
                writeBody(connection, AuthApiContract.smsVerifyBody(countryCode, phone, code))
                val status = connection.responseCode
                if (status !in 200..299) {
                    throw AuthApiException(parseError(connection, status))
                }

                // Reached only on 2xx. The whole success body is read into memory and parsed by
                // AuthApiContract.
                val body = connection.inputStream.use { it.readBytes() }.decodeToString()
                AuthApiContract.parseSmsVerifyResponse(body)
            }
        }
    }

    suspend fun requestPhoneChallenge(
        countryCode: String,
        phone: String,
    ): AuthApiContract.VerificationMethod = withContext(Dispatchers.IO) {
        withNetworkError {
            withConnection(PHONE_CHALLENGE_PATH) { connection ->
                connection.doOutput = true
                writeBody(connection, AuthApiContract.challengeBody(countryCode, phone))
                val status = connection.responseCode
                if (status !in 200..299) {
                    throw AuthApiException(parseError(connection, status))
                }

                val body = connection.inputStream.use { it.readBytes() }.decodeToString()
                // A null parse result is treated as failure and becomes the generic sign-in
                // failure message, so callers never receive a null method.
                AuthApiContract.parseChallengeResponse(body)
                    ?: throw AuthApiException("登录失败，请稍后重试")
            }
        }
    }

    suspend fun verifyPhoneCredential(
        countryCode: String,
        phone: String,
        credential: String,
        wechatState: String? = null,
    ): AuthApiContract.SmsVerifyResult = withContext(Dispatchers.IO) {
        withNetworkError {
            withConnection(PHONE_VERIFY_PATH) { connection ->
                connection.doOutput = true
                writeBody(
                    connection,
                    AuthApiContract.phoneVerifyBody(countryCode, phone, credential, wechatState),
                )
                val status = connection.responseCode
                if (status !in 200..299) {
                    // Unlike the SMS calls, this keeps the API code in the exception, so callers
                    // can tell PHONE_CREDENTIAL_INVALID apart from other failures.
                    val (message, code) = parseErrorWithCode(connection, status)
                    throw AuthApiException(message, code)
                }

                val body = connection.inputStream.use { it.readBytes() }.decodeToString()
                AuthApiContract.parseSmsVerifyResponse(body)
            }
        }
    }

    suspend fun refreshTokens(
        refreshToken: String,
    ): AuthApiContract.TokenRefreshResult = withContext(Dispatchers.IO) {
        withNetworkError {
            withConnection(TOKEN_REFRESH_PATH) { connection ->
                connection.doOutput = true
                writeBody(connection, AuthApiContract.refreshTokenBody(refreshToken))
                val status = connection.responseCode
                // 401 is checked before the 2xx range, so a rejected refresh token yields
                // Unauthorized rather than a generic Failed. Other non-2xx statuses return Failed
                // instead of throwing, while IO errors still throw through withNetworkError.
                if (status == 401) {
                    return@withConnection AuthApiContract.TokenRefreshResult.Unauthorized
                }
                if (status !in 200..299) {
                    return@withConnection AuthApiContract.TokenRefreshResult.Failed(
                        parseError(connection, status),
                    )
                }

                val body = connection.inputStream.use { it.readBytes() }.decodeToString()
                AuthApiContract.parseTokenRefreshResponse(body)
            }
        }
    }

    suspend fun logout(
        refreshToken: String,
        accessToken: String? = null,
        appId: String? = null,
        installationId: String? = null,
    ) {
        // The status is read but discarded, so the server's answer never reaches the caller. Only
        // IO failures surface, as AuthApiException with the network message.
        withContext(Dispatchers.IO) {
            withNetworkError {
                withConnection(LOGOUT_PATH) { connection ->
                    accessToken?.takeIf { it.isNotEmpty() }?.let { token ->
                        connection.setRequestProperty("Authorization", "Bearer $token")
                    }
                    connection.doOutput = true
                    writeBody(
                        connection,
                        AuthApiContract.logoutBody(refreshToken, appId, installationId),
                    )
                    // The buffered request is only sent once the response is requested.
                    connection.responseCode
                }
            }
        }
    }

    suspend fun submitWechatSignIn(
        code: String,
    ): AuthApiContract.WechatSignInResult = withContext(Dispatchers.IO) {
        withNetworkError {
            withConnection(WECHAT_SIGNIN_PATH) { connection ->
                connection.doOutput = true
                writeBody(connection, AuthApiContract.wechatSignInBody(code))
                val status = connection.responseCode
                // Server errors come back as a Failed result rather than an exception. Only IO
                // failures throw.
                if (status !in 200..299) {
                    return@withConnection AuthApiContract.WechatSignInResult.Failed(
                        parseError(connection, status),
                    )
                }

                val body = connection.inputStream.use { it.readBytes() }.decodeToString()
                AuthApiContract.parseWechatSignInResponse(body)
            }
        }
    }

    suspend fun submitCarrierSignIn(
        carrierToken: String,
    ): AuthApiContract.SmsVerifyResult = withContext(Dispatchers.IO) {
        withNetworkError {
            withConnection(CARRIER_SIGNIN_PATH) { connection ->
                connection.doOutput = true
                writeBody(connection, AuthApiContract.carrierSignInBody(carrierToken, null))
                val status = connection.responseCode
                if (status !in 200..299) {
                    // The API code is kept in the exception, for example CARRIER_TOKEN_INVALID,
                    // which parseErrorWithCode maps to its own message.
                    val (message, code) = parseErrorWithCode(connection, status)
                    throw AuthApiException(message, code)
                }

                val body = connection.inputStream.use { it.readBytes() }.decodeToString()
                AuthApiContract.parseSmsVerifyResponse(body)
            }
        }
    }

    /**
     * AuthApiException is caught first and rethrown unchanged, so it is never turned into the
     * network message. Every other IOException, including timeouts and URL errors, loses its
     * detail and becomes NETWORK_ERROR.
     */
    private inline fun <T> withNetworkError(block: () -> T): T = try {
        block()
    } catch (error: AuthApiException) {
        throw error
    } catch (error: IOException) {
        throw AuthApiException(NETWORK_ERROR)
    }

    /**
     * disconnect runs in finally, so the connection is released on success, on an early return of
     * a result and on any exception.
     */
    private inline fun <T> withConnection(path: String, block: (HttpURLConnection) -> T): T {
        val connection = openConnection(path)
        return try {
            block(connection)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Every request is a POST with a UTF-8 JSON content type and 15-second connect and read
     * timeouts. A malformed URL throws MalformedURLException, an IOException, which
     * withNetworkError reports as the network message.
     */
    private fun openConnection(path: String): HttpURLConnection {
        val url = URL("$apiBaseURL$path")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        return connection
    }

    /**
     * use closes the stream after writing, which completes the request body. doOutput must already
     * be set, as every caller does, because getOutputStream rejects a connection without it.
     */
    private fun writeBody(connection: HttpURLConnection, body: String) {
        connection.outputStream.use { output ->
            output.write(body.toByteArray(Charsets.UTF_8))
        }
    }

    private fun parseError(connection: HttpURLConnection, code: Int): String {
        return parseErrorWithCode(connection, code).first
    }

    /**
     * Returns a user-facing message and the API code. The code is null whenever no usable JSON
     * detail was found.
     */
    private fun parseErrorWithCode(
        connection: HttpURLConnection,
        code: Int,
    ): Pair<String, String?> {
        // errorStream is null when the server sent no error body. In that case, and when the body
        // is not valid JSON, control falls through to the generic message with a null code.
        connection.errorStream?.use { input ->
            val body = input.readBytes().decodeToString()
            val json = runCatching { JSONObject(body) }.getOrNull()
            if (json != null) {
                // Top-level code and message take precedence, and the detail object only fills
                // fields still empty. For example, {"code":"","detail":{"code":"SMS_COOLDOWN"}}
                // ends with apiCode SMS_COOLDOWN.
                var apiCode = json.optString("code", "")
                var apiDetail = json.optString("message", "")
                val detailObj = json.optJSONObject("detail")
                if (detailObj != null) {
                    if (apiCode.isEmpty()) apiCode = detailObj.optString("code", "")
                    if (apiDetail.isEmpty()) apiDetail = detailObj.optString("message", "")
                } else {
                    val detailStr = json.optString("detail", "")
                    if (apiDetail.isEmpty() && detailStr.isNotEmpty()) apiDetail = detailStr
                    val detailArr = json.optJSONArray("detail")
                    // A non-empty detail array is treated as a validation failure. Its first
                    // item's msg becomes the detail and the code is forced to VALIDATION_ERROR, so
                    // the mapping below replaces that msg with the fixed text for that code.
                    if (detailArr != null && detailArr.length() > 0) {
                        apiDetail = detailArr.optJSONObject(0)?.optString("msg", "请求参数无效") ?: "请求参数无效"
                        apiCode = "VALIDATION_ERROR"
                    }
                }
                // Known codes map to fixed messages regardless of the server's text, and several
                // codes share one message. Unknown or empty codes fall through to the sanitized
                // detail.
                when (apiCode) {
                    "SMS_COOLDOWN" -> return "发送过于频繁，请稍后再试" to apiCode
                    "IP_RATE_LIMIT" -> return "发送过于频繁，请稍后再试" to apiCode
                    "SMS_UNAVAILABLE" -> return "操作失败，请稍后重试" to apiCode
                    "VALIDATION_ERROR" -> return "请输入正确的手机号码" to apiCode
                    "SMS_CODE_INVALID", "SMS_EXPIRED" -> return "验证码错误或已过期" to apiCode
                    "PHONE_INVALID" -> return "请输入正确的手机号码" to apiCode
                    "PHONE_AUTH_UNAVAILABLE" -> return "操作失败，请稍后重试" to apiCode
                    "SMS_QUOTA_EXCEEDED" -> return "发送过于频繁，请稍后再试" to apiCode
                    "PHONE_CREDENTIAL_INVALID" -> return "验证码错误或已过期" to apiCode
                    "CARRIER_TOKEN_INVALID" -> return "一键登录失败，请检查蜂窝网络后重试" to apiCode
                }
                // If the detail is empty, nothing is returned here and the generic message goes
                // out with a null code, so an unmapped apiCode is dropped.
                val sanitized = sanitizeUserFacingMessage(apiDetail)
                if (sanitized.isNotEmpty()) return sanitized to apiCode
            }
        }
        return "登录失败，请稍后重试" to null
    }

    /**
     * Server text is shown only if it contains at least one character in U+4E00 to U+9FA5, the
     * main CJK ideograph block. An English-only message such as "rate limited" becomes the generic
     * failure text, while empty input returns empty so the caller can fall back.
     */
    private fun sanitizeUserFacingMessage(raw: String): String {
        if (raw.isEmpty()) return ""
        val hasChinese = raw.any { char -> char in '\u4e00'..'\u9fa5' }
        return if (hasChinese) raw else "操作失败，请稍后重试"
    }

    /**
     * All paths are relative to apiBaseURL. NETWORK_ERROR is the single message used for every IO
     * failure.
     */
    companion object {
        private const val SMS_SEND_PATH = "/api/app/signin/sms/send"
        private const val SMS_VERIFY_PATH = "/api/app/signin/sms/verify"
        private const val PHONE_CHALLENGE_PATH = "/api/app/signin/phone/challenge"
        private const val PHONE_VERIFY_PATH = "/api/app/signin/phone/verify"
        private const val TOKEN_REFRESH_PATH = "/api/app/auth/refresh"
        private const val LOGOUT_PATH = "/api/app/auth/logout"
        private const val WECHAT_SIGNIN_PATH = "/api/app/signin/wechat"
        private const val CARRIER_SIGNIN_PATH = "/api/app/signin/carrier"
        private const val NETWORK_ERROR = "网络连接失败，请稍后重试"
    }
}
