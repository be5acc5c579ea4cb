/*
 * Suspends on the API's dismissAll call and returns once it completes.
 */
package com.velsano.app.ui.notifications

import com.velsano.app.notifications.AgentNotificationApi

internal suspend fun dismissAllNotifications(api: AgentNotificationApi) {
    api.dismissAll()
}
