/*
 * Holds one notification as produced by AgentNotificationApi's fetch call.
 */
package com.velsano.app.notifications

data class AgentNotification(
    val id: Long,
    val icon: String,
    val title: String,
    val createdAt: String,
)
