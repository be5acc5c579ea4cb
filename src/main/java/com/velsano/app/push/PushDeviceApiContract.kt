/*
 * Holds the push-token endpoint paths, the JSON request bodies, response validation and
 * Retry-After parsing that PushDeviceApi relies on.
 */
package com.velsano.app.push

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

import org.json.JSONException
import org.json.JSONObject

object PushDeviceApiContract {
    const val REGISTER_PATH = "/api/app/devices/push-token"
    const val UNREGISTER_PATH = "/api/app/devices/push-token/unregister"

    fun unregisterBody(device: PushDeviceInfo, provider: String): JSONObject = JSONObject()
        .put("app_id", device.appId)
        .put("installation_id", device.installationId)
        .put("provider", provider)

    /**
     * Builds on the unregister fields and cuts device strings to 32 or 64 characters before
     * serializing.
     */
    fun registerBody(device: PushDeviceInfo, provider: String, token: String): String =
        unregisterBody(device, provider)
            .put("platform", "android")
            .put("token", token)
            .put("app_version", device.appVersion.take(32))
            .put("os_version", device.osVersion.take(32))
            .put("device_model", device.deviceModel.take(64))
            .put("brand", device.brand.take(64))
            .toString()

    @Throws(JSONException::class)
    fun validateResponse(body: String, unregister: Boolean) {
        val root = JSONObject(body)
        // Comparing opt() with true accepts only a JSON boolean true, so a missing key or the
        // string "true" fails.
        check((root.opt(if (unregister) "unregistered" else "registered")) == true) {
            "Invalid push device response"
        }
        if (unregister) {
            val count = root.opt("deactivated")
            // The count must be an integral JSON number of zero or more, so 1.5 or -1 is rejected.
            check((count is Int || count is Long) && count.toLong() >= 0L) {
                "Invalid push device response"
            }
        }
    }

    fun retryAfterMs(value: String?, nowMs: Long = System.currentTimeMillis()): Long? {
        if (value == null) return null
        val raw = value.trim()
        // A plain number is read as seconds, so "120" gives 120000. A negative value, or one whose
        // millisecond product would overflow Long, gives null.
        raw.toLongOrNull()?.let { seconds ->
            return if (seconds in 0..(Long.MAX_VALUE / 1_000)) seconds * 1_000 else null
        }
        // Any other input is parsed as an HTTP date and becomes a delay from nowMs, clamped to
        // zero for past dates. Unparseable text gives null.
        return runCatching {
            ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() - nowMs
        }.getOrNull()?.coerceAtLeast(0)
    }
}
