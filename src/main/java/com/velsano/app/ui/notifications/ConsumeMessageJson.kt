package com.velsano.app.ui.notifications

import com.velsano.app.notifications.AgentNotification
import com.velsano.app.notifications.AgentNotificationApi

/**
 * Consumes one notification by its id and returns its message JSON.
 */
internal suspend fun consumeMessageJson(
    api: AgentNotificationApi,
    item: AgentNotification,
): String = api.consume(item.id)
