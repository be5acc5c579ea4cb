package com.velsano.app.push

/** Chooses the first configured provider that is usable on this device. */
object PushProviderSelector {
    /**
     * Returns null when none qualify; availability is queried only for configured providers, in
     * list order.
     */
    suspend fun select(candidates: List<PushProvider>): PushProvider? =
        candidates.firstOrNull { provider ->
            provider.isConfigured() && provider.availability() is PushAvailability.Supported
        }
}
