/*
 * Maps an OPPO registration callback to a PushRegistrationResult. A nonzero response code fails,
 * and a zero code still fails when the register id is null or blank.
 */
package com.velsano.app.push.providers.oppo

import com.velsano.app.push.PushRegistrationResult

internal object OppoPushContract {
    fun isConfigured(appKey: String, appSecret: String): Boolean =
        appKey.isNotBlank() && appSecret.isNotBlank()

    fun toRegistrationResult(responseCode: Int, registerId: String?): PushRegistrationResult {
        if (responseCode != 0) {
            return PushRegistrationResult.Failed(responseCode, "OPPO register 失败（responseCode=$responseCode）")
        }
        // Null becomes empty, so a single blank check covers both cases.
        val token = registerId.orEmpty()
        return if (token.isNotBlank()) {
            PushRegistrationResult.Registered(token)
        } else {
            PushRegistrationResult.Failed(responseCode, "OPPO register 返回成功但没有 registerId")
        }
    }
}
