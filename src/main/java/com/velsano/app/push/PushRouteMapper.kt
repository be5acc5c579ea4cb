/*
 * Turns a push message's route name, JSON params and notification id into an in-app H5 path.
 * fromExtras parses the params and hands off to toH5Route, which checks ids against strict
 * patterns, builds a path for three known routes and passes it through DeepLinkRouter.sanitize.
 * Unknown routes, or an interview report without a valid id, fall back to the root path.
 */
package com.velsano.app.push

import com.velsano.app.DeepLinkRouter
import org.json.JSONObject

object PushRouteMapper {
    const val EXTRA_ROUTE = "zhiya_route"
    const val EXTRA_ROUTE_PARAMS = "zhiya_route_params"
    const val EXTRA_NOTIFICATION_ID = "zhiya_notification_id"

    private const val MAX_PARAMS_LENGTH = 1024
    /**
     * A notification id that does not match is ignored and the route is still built without it.
     */
    private val NOTIFICATION_ID = Regex("^[0-9]{1,20}$")
    /**
     * Only letters, digits, underscore and hyphen are allowed, so ids go into paths and queries
     * without escaping.
     */
    private val ENTITY_ID = Regex("^[A-Za-z0-9_-]{1,64}$")

    private const val INBOX_ROUTE = "/agent-chat"
    private const val AGENT_ROOT = "/"

    fun fromExtras(route: String?, paramsJson: String?, notificationId: String?): String? {
        if (route.isNullOrBlank()) return null
        return toH5Route(route, parseParams(paramsJson), notificationId)
    }

    fun toH5Route(route: String?, params: Map<String, String>, notificationId: String?): String {
        val validNotificationId = notificationId?.takeIf { NOTIFICATION_ID.matches(it) }
        val mapped = when (route) {
            "chat.notification" -> inboxRoute(validNotificationId, null)
            "interview.report" -> params["interview_id"]
                ?.takeIf { ENTITY_ID.matches(it) }
                ?.let { "/interview/$it?open=report" }
            "job.applications" -> inboxRoute(
                notificationId = validNotificationId,
                applicationId = params["application_id"]?.takeIf { ENTITY_ID.matches(it) },
            )
            else -> null
        }
        // If sanitize returns null, the root path is used, as for unmapped routes.
        return mapped?.let { DeepLinkRouter.sanitize(it) } ?: AGENT_ROOT
    }

    private fun inboxRoute(notificationId: String?, applicationId: String?): String {
        // Example: notification 42, no application gives
        // "/agent-chat?open=notifications&notification_id=42".
        val query = buildList {
            // Always added first, so the query after "?" is never empty.
            add("open=notifications")
            notificationId?.let { add("notification_id=$it") }
            applicationId?.let { add("application_id=$it") }
        }.joinToString("&")
        return "$INBOX_ROUTE?$query"
    }

    fun parseParams(raw: String?): Map<String, String> {
        // Blank or oversized input gives empty params, so routes that need an id fall back to
        // root.
        if (raw.isNullOrBlank() || raw.length > MAX_PARAMS_LENGTH) return emptyMap()
        // Malformed JSON also gives an empty map instead of throwing.
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return emptyMap()
        val result = linkedMapOf<String, String>()
        json.keys().forEach { key ->
            result[key] = json.optString(key)
        }
        return result
    }
}
