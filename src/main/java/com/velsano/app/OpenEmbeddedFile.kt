/*
 * Fetches a file, with the token when requested, then opens it and answers respond with whether
 * that worked.
 */
package com.velsano.app

import com.velsano.app.bridge.OpenURLRequest
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Downloads the requested file to the cache on Dispatchers.IO, then opens it
// and reports the outcome (false on any failure) via [respond].
internal suspend fun openEmbeddedFile(
    activity: MainActivity,
    request: OpenURLRequest,
    token: String?,
    withToken: Boolean,
    respond: (Boolean) -> Unit,
) {
    val file = withContext(Dispatchers.IO) {
        runCatching {
            activity.downloadFileToCache(request.url, if (withToken) token else null)
        }.getOrNull()
    }

    // Download exceptions were turned into null, so they end here as false.
    if (file == null) {
        respond(false)
        return
    }

    // Opening exceptions also report false.
    respond(runCatching { activity.openDownloadedFile(file) }.getOrDefault(false))
}
