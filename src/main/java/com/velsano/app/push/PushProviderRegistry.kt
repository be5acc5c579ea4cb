/*
 * Builds the list of candidate push providers. It holds one provider, created from the context and
 * two credential strings.
 */
package com.velsano.app.push

import android.content.Context
import com.velsano.app.push.providers.oppo.OppoPushProvider

object PushProviderRegistry {
    fun create(context: Context): List<PushProvider> = listOf(
        OppoPushProvider(
            context,
            "YOUR_OPPO_PUSH_APP_KEY",
            "YOUR_OPPO_PUSH_APP_SECRET",
        ),
    )
}
