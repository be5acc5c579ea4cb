/*
 * Classifies the string result codes of carrier one-tap authentication. isTerminal separates final
 * codes from intermediate page events. toResult turns a final code and an optional token into a
 * CarrierAuthResult. userMessage supplies the Chinese text carried by Failed.
 */
package com.velsano.app.carrier

object CarrierAuthCodes {
    const val SUCCESS = "600000"
    const val AUTH_PAGE_SHOWN = "600001"
    const val TIMEOUT = "600015"

    // 看门狗超时使用的自定义结果码，与运营商 SDK 的数字码区分开。
    const val WATCHDOG_TIMEOUT = "ZHIYA_WATCHDOG_TIMEOUT"
    const val ENV_CHECK_SUCCESS = "600024"
    const val ENV_CHECK_FAIL = "600025"
    const val USER_CANCEL = "700000"
    const val USER_SWITCH_ACCOUNT = "700001"
    const val LOGIN_WITHOUT_AGREEMENT = "700002"
    const val CHECKBOX_CLICKED = "700003"
    const val PROTOCOL_CLICKED = "700004"

    private val INTERMEDIATE_CODES = setOf(
        AUTH_PAGE_SHOWN,
        LOGIN_WITHOUT_AGREEMENT,
        CHECKBOX_CLICKED,
        PROTOCOL_CLICKED,
    )

    /**
     * Null is never terminal. Any code outside the four intermediate ones counts as terminal,
     * including unknown codes and WATCHDOG_TIMEOUT.
     */
    fun isTerminal(code: String?): Boolean = code != null && code !in INTERMEDIATE_CODES

    fun toResult(code: String?, token: String?): CarrierAuthResult =
        when (code) {
            USER_CANCEL -> CarrierAuthResult.Cancelled
            USER_SWITCH_ACCOUNT -> CarrierAuthResult.SwitchAccount
            SUCCESS ->
                if (token.isNullOrEmpty()) {
                    CarrierAuthResult.Failed(userMessage(code))
                } else {
                    CarrierAuthResult.Success(token)
                }
            else -> CarrierAuthResult.Failed(userMessage(code))
        }

    fun userMessage(code: String?): String =
        when (code) {
            TIMEOUT -> "运营商认证超时，请检查网络后重试"
            WATCHDOG_TIMEOUT -> "运营商认证超时，请检查网络后重试"
            "600002" -> "无法打开运营商授权页，请稍后重试"
            "600007", "600008", "600004", ENV_CHECK_FAIL -> "请在蜂窝网络下重试"
            "600017", "600018" -> "当前号码暂不支持一键登录，请稍后重试"
            else -> "一键登录失败，请检查蜂窝网络后重试"
        }
}
