/*
 * Push registration outcome: a token, or optional code plus message.
 */
package com.velsano.app.push

sealed interface PushRegistrationResult {
    data class Registered(val token: String) : PushRegistrationResult
    data class Failed(val code: Int?, val message: String) : PushRegistrationResult
}
