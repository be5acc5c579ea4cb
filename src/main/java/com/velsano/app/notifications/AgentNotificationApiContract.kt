/*
 * Builds the request paths for listing, consuming and dismissing agent notifications, and turns
 * list responses into AgentNotification values. parseNotifications keeps only object entries with
 * a positive id. formatTime renders their created_at text in the device's zone.
 */
package com.velsano.app.notifications

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONArray
import org.json.JSONObject

/** Stable routes and wire parsing for app-facing Agent notifications. */
object AgentNotificationApiContract {
    const val DEFAULT_LIMIT = 100
    const val DISMISS_ALL_PATH = "/api/app/agent/notifications/dismiss-all"

    fun notificationsPath(limit: Int = DEFAULT_LIMIT): String =
        "/api/app/agent/notifications?limit=$limit"

    fun consumePath(notificationId: Long): String =
        "/api/app/agent/notifications/$notificationId/consume"

    fun parseNotifications(json: String): List<AgentNotification> {
        // A body with no "notifications" array gives an empty list. A body that is not a JSON
        // object makes the JSONObject constructor throw.
        val array: JSONArray = JSONObject(json).optJSONArray("notifications") ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val id = item.optLong("id", 0L)
                // optLong falls back to 0 when the id is missing or unreadable, so such entries
                // are dropped here.
                if (id <= 0) continue
                add(
                    AgentNotification(
                        id = id,
                        icon = item.optString("icon"),
                        title = item.optString("title"),
                        createdAt = item.optString("created_at"),
                    ),
                )
            }
        }
    }

    fun formatTime(iso: String): String {
        // Input with no offset or in a bad format returns an empty string instead of throwing.
        val value = runCatching { OffsetDateTime.parse(iso) }.getOrNull() ?: return ""
        val local = value.atZoneSameInstant(ZoneId.systemDefault())
        return local.format(DateTimeFormatter.ofPattern("M/d HH:mm"))
    }
}
