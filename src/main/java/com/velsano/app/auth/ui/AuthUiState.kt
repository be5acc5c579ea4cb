/*
 * Works out the phone button's enabled flag and error hint from the typed phone and the agreement
 * flag.
 */
package com.velsano.app.auth.ui

import com.velsano.app.auth.AuthApiContract

/** 登录流程 UI 状态。 */
data class AuthUiState(
    val phone: String = "",
    val agreed: Boolean = false,
    val isLoading: Boolean = false,
) {
    /**
     * The button stays enabled until agreement is given; for example, agreed=false with phone "12"
     * gives true.
     */
    val phoneSubmitEnabled: Boolean = !agreed || AuthApiContract.isValidChinaMainlandPhone(phone)
    val phoneValidationHint: String? = if (agreed && phone.isNotEmpty() && !AuthApiContract.isValidChinaMainlandPhone(phone)) {
        "请输入正确的手机号码"
    } else {
        null
    }
}
