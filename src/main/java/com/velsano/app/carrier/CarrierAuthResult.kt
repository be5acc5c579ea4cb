/*
 * Lists the four outcomes of carrier authentication: only Success carries a token, and only Failed
 * carries a message.
 */
package com.velsano.app.carrier

sealed interface CarrierAuthResult {
    data class Success(val carrierToken: String) : CarrierAuthResult

    data object Cancelled : CarrierAuthResult

    data object SwitchAccount : CarrierAuthResult

    data class Failed(val message: String) : CarrierAuthResult
}
