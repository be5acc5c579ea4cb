/*
 * Holds one URL-open request's parameters; withAuth defaults to false when omitted.
 */
package com.velsano.app.bridge

data class OpenURLRequest(
    val url: String,
    val presentation: String,
    val title: String?,
    val immersive: Boolean,
    val chromeMode: String?,
    val withAuth: Boolean = false,
)
