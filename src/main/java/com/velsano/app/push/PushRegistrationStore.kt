/*
 * Contract for reading and saving the last push provider and token.
 */
package com.velsano.app.push

interface PushRegistrationStore {
    fun read(): State?
    fun save(providerId: PushProviderId, token: String)

    data class State(
        val providerId: PushProviderId,
        val token: String,
    )
}
