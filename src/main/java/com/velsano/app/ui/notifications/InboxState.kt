/*
 * Three states of the notification list: Loading, Ready with its items, and Failed. Only Ready
 * carries data.
 */
package com.velsano.app.ui.notifications

import com.velsano.app.notifications.AgentNotification

internal sealed interface InboxState {
    data object Loading : InboxState

    data class Ready(
        val items: List<AgentNotification>,
    ) : InboxState

    data object Failed : InboxState
}
