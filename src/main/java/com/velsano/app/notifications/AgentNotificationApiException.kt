/*
 * Unchecked error for a failed notification API call, keeping its numeric status.
 */
package com.velsano.app.notifications

class AgentNotificationApiException(
    message: String,
    val status: Int,
) : RuntimeException(message)
