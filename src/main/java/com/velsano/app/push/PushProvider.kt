/*
 * Push backend contract: configuration check, listener hookup, device availability and suspending
 * registration.
 */
package com.velsano.app.push

interface PushProvider {
    val id: PushProviderId

    fun isConfigured(): Boolean

    fun attach(listener: PushProviderListener)

    suspend fun availability(): PushAvailability

    suspend fun ensureRegistration(): PushRegistrationResult
}
