/*
 * Closed set of login routes, so a when expression over LoginRoute must handle all six cases.
 */
package com.velsano.app.auth.ui

sealed interface LoginRoute {
    data object Welcome : LoginRoute
    data object Phone : LoginRoute
    /**
     * As a data class, two Code routes with equal phone and countryCode compare equal.
     */
    data class Code(val phone: String, val countryCode: String) : LoginRoute
    data class Password(val phone: String, val countryCode: String) : LoginRoute
    data class Legal(val kind: LegalKind) : LoginRoute
    data object Developer : LoginRoute
}
