/*
 * Callbacks a provider uses to report a new token or its invalidation.
 */
package com.velsano.app.push

interface PushProviderListener {
    fun onTokenChanged(token: String)

    fun onTokenInvalidated()
}
