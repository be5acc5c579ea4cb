/*
 * Persists the current push provider and its token in private shared preferences and mirrors the
 * last saved pair in a StateFlow that observers can collect. The flow starts with what read()
 * finds at construction, and each save() writes both keys and then publishes the new pair.
 */
package com.velsano.app.push

import android.content.Context

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class PrefsPushRegistrationStore(context: Context) : PushRegistrationStore {
    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    /**
     * Must stay below prefs, because read() already uses it while the object is being constructed.
     */
    private val state = MutableStateFlow(read())
    val current: StateFlow<PushRegistrationStore.State?> = state.asStateFlow()

    /**
     * Yields null unless both keys exist, the provider string matches a known wire value and the
     * token is not blank.
     */
    @Synchronized override fun read() = prefs.getString(KEY_PROVIDER, null)?.let { provider ->
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        PushProviderId.entries.find { it.wire == provider }?.takeIf { token.isNotBlank() }?.let {
            PushRegistrationStore.State(it, token)
        }
    }

    @Synchronized override fun save(providerId: PushProviderId, token: String) {
        prefs.edit().putString(KEY_PROVIDER, providerId.wire).putString(KEY_TOKEN, token).apply()
        state.value = PushRegistrationStore.State(providerId, token)
    }

    private companion object {
        const val NAME = "zhiya_push_registration"
        const val KEY_PROVIDER = "provider"
        const val KEY_TOKEN = "token"
    }
}
