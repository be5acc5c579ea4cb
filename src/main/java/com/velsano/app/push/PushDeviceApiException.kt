/*
 * IOException that carries the HTTP status and an optional retry delay in milliseconds.
 */
package com.velsano.app.push

import java.io.IOException

class PushDeviceApiException(
    val status: Int,
    val retryAfterMs: Long? = null,
) : IOException("HTTP $status")
