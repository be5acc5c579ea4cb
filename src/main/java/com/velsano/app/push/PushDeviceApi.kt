/*
 * Sends push token registration and unregistration to the app server as bearer-authenticated JSON
 * POST requests. Both public calls build their body with PushDeviceApiContract and share
 * request(), which runs on the IO dispatcher and writes the body. It then maps any non-2xx status
 * to PushDeviceApiException, including any Retry-After delay, and validates the JSON reply.
 * Unregister sets expectDeactivated, so validation also requires a non-negative deactivated count.
 */
package com.velsano.app.push

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PushDeviceApi : PushDeviceTransport {
    override suspend fun register(
        baseURL: String,
        accessToken: String,
        device: PushDeviceInfo,
        provider: String,
        token: String,
    ) = request(
        baseURL,
        accessToken,
        PushDeviceApiContract.REGISTER_PATH,
        PushDeviceApiContract.registerBody(device, provider, token),
        expectDeactivated = false,
    )

    override suspend fun unregister(
        baseURL: String,
        accessToken: String,
        device: PushDeviceInfo,
        provider: String,
    ) = request(
        baseURL,
        accessToken,
        PushDeviceApiContract.UNREGISTER_PATH,
        PushDeviceApiContract.unregisterBody(device, provider).toString(),
        expectDeactivated = true,
    )

    private suspend fun request(
        baseURL: String,
        accessToken: String,
        path: String,
        body: String,
        expectDeactivated: Boolean,
    ) = withContext(Dispatchers.IO) {
        // Trailing slashes are trimmed, so a base URL ending in '/' joined to a path starting with
        // '/' yields exactly one slash.
        val connection = (URL(baseURL.trimEnd('/') + path).openConnection() as HttpURLConnection)
            .apply {
                requestMethod = "POST"
                // Redirects are not followed, so a 3xx reply falls outside 200..299 and raises
                // PushDeviceApiException.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 15_000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=utf-8")
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
        try {
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status !in 200..299) {
                throw PushDeviceApiException(
                    status,
                    PushDeviceApiContract.retryAfterMs(
                        connection.getHeaderField("Retry-After"),
                    ),
                )
            }
            val response = connection.inputStream.bufferedReader(Charsets.UTF_8).use {
                it.readText()
            }
            // A response that fails validation is reported as an IOException.
            try {
                PushDeviceApiContract.validateResponse(response, expectDeactivated)
            } catch (cause: Exception) {
                throw IOException("Invalid push device response", cause)
            }
        } finally {
            // Runs on success and on every exception, so the connection is released either way.
            connection.disconnect()
        }
    }
}
