/*
 * Works out the phone button's enabled flag and error hint from the typed phone, the picked
 * country and the agreement flag.
 */
package com.velsano.app.auth.ui

import com.velsano.app.auth.AuthCountries
import com.velsano.app.auth.AuthCountry

/** 登录流程 UI 状态。 */
data class AuthUiState(
    val phone: String = "",
    val agreed: Boolean = false,
    val isLoading: Boolean = false,
    val country: AuthCountry = AuthCountries.china,
) {
    /** The picked country's rule. */
    private val phoneValid: Boolean = country.isValid(phone)

    /**
     * The button stays enabled until agreement is given; for example, agreed=false with phone "12"
     * gives true.
     */
    val phoneSubmitEnabled: Boolean = !agreed || phoneValid
    val phoneValidationHint: String? = if (agreed && phone.isNotEmpty() && !phoneValid) {
        "请输入正确的手机号码"
    } else {
        null
    }
}
