/*
 * Calls three notification endpoints with HttpURLConnection: list them, consume one by id, and
 * dismiss all. Each public suspend function moves to the IO dispatcher and calls request. request
 * builds the URL from the trimmed base plus a contract path and sends an empty body on POST. It
 * throws AgentNotificationApiException on any non-2xx status.
 */
package com.velsano.app.notifications

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AgentNotificationApi(baseURL: String, private val accessToken: String) {
    private val baseURL = baseURL.trimEnd('/')

    suspend fun fetch(): List<AgentNotification> = withContext(Dispatchers.IO) {
        AgentNotificationApiContract.parseNotifications(
            request(method = "GET", path = AgentNotificationApiContract.notificationsPath()),
        )
    }

    /**
     * Returns the raw response body without parsing it.
     */
    suspend fun consume(notificationId: Long): String {
        return withContext(Dispatchers.IO) {
            request(method = "POST", path = AgentNotificationApiContract.consumePath(notificationId))
        }
    }

    suspend fun dismissAll() = withContext(Dispatchers.IO) {
        request(method = "POST", path = AgentNotificationApiContract.DISMISS_ALL_PATH)
        // Discards the response body so the function returns Unit rather than String.
        Unit
    }

    private fun request(method: String, path: String): String {
        val url = URL("${baseURL}${path}")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 10_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            // A blank token means no Authorization header is sent at all.
            if (accessToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $accessToken")
            }
            if (method == "POST") {
                setRequestProperty("Content-Type", "application/json")
                doOutput = true
            }
        }

        return try {
            if (method == "POST") {
                connection.outputStream.use { it.write(EMPTY_BODY) }
            }
            val status = connection.responseCode
            // Error responses are read from errorStream, which can be null, and orEmpty then
            // yields an empty body.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                throw AgentNotificationApiException("HTTP $status", status)
            }
            body
        } finally {
            // Runs on success and when the status exception is thrown.
            connection.disconnect()
        }
    }

    private companion object {
        val EMPTY_BODY = ByteArray(0)
    }
}
