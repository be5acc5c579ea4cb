/*
 * Loads the inbox by suspending on the API's fetch call and returning its list unchanged.
 */
package com.velsano.app.ui.notifications

import com.velsano.app.notifications.AgentNotification
import com.velsano.app.notifications.AgentNotificationApi

internal suspend fun fetchInboxNotifications(api: AgentNotificationApi): List<AgentNotification> = api.fetch()
