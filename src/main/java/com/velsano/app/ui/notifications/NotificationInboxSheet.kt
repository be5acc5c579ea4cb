/*
 * Shows the user's agent notifications in a full-height modal bottom sheet, where tapping a row
 * consumes that notification and a confirmed clear-all dismisses every one. NotificationInboxSheet
 * keeps the inbox in an InboxState of Loading, Failed or Ready(items) and reloads it whenever the
 * access token or the retry counter changes. The consume and clear-all actions launch in the
 * composition's coroutine scope and write back into that same state, plus busy, clearing and error
 * flags that the rows and dialog read. Every server call goes through withSession, which retries
 * once with a refreshed session after an HTTP 401.
 */
@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package com.velsano.app.ui.notifications

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.velsano.app.R
import com.velsano.app.auth.StoredSession
import com.velsano.app.notifications.AgentNotification
import com.velsano.app.notifications.AgentNotificationApi
import com.velsano.app.notifications.AgentNotificationApiContract
import com.velsano.app.notifications.AgentNotificationApiException
import kotlinx.coroutines.launch

/**
 * Share of the available height that the sheet's content column takes, so the sheet stops short of
 * the top of the screen.
 */
private const val SHEET_HEIGHT_FRACTION = 0.9f

/**
 * Bottom sheet listing the agent notifications; tapping a row consumes it.
 */
@Composable
fun NotificationInboxSheet(
    session: StoredSession,
    highlightId: Long?,
    onDismiss: () -> Unit,
    onConsumed: (String) -> Unit,
    refreshSession: suspend () -> StoredSession?,
) {
    // With skipPartiallyExpanded the sheet has no half-open stop and opens straight to full
    // height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // The token is a LaunchedEffect key below, so a caller passing a session with a new token
    // restarts the inbox load.
    val accessToken = session.accessToken

    var inboxState by remember { mutableStateOf<InboxState>(InboxState.Loading) }
    // Its value is never read for display; incrementing it only restarts the load effect, which is
    // how the Retry button works.
    var retry by remember { mutableIntStateOf(0) }
    // Id of the notification whose consume call is in flight; while non-null, every other tap is
    // ignored by consume.
    var busyId by remember { mutableStateOf<Long?>(null) }
    // Raised by any failed consume or clear-all and shown as a one-line error banner; each new
    // action resets it first.
    var actionFailed by remember { mutableStateOf(false) }
    var confirmClearVisible by remember { mutableStateOf(false) }
    // True while the clear-all request runs; it disables the rows and both dialog buttons.
    var clearing by remember { mutableStateOf(false) }

    // Consumes one notification and hands its message JSON to onConsumed.
    fun consume(item: AgentNotification) {
        // One consume at a time: if row 5 is busy and row 7 is tapped, the second tap returns here
        // without a request.
        if (busyId != null) return
        busyId = item.id
        actionFailed = false
        scope.launch {
            try {
                val messageJson = withSession(session, refreshSession) { api ->
                    consumeMessageJson(api, item)
                }
                // The message JSON reaches the caller before the sheet is dismissed, so onConsumed
                // runs while the sheet is still composed.
                onConsumed(messageJson)
                onDismiss()
            } catch (e: AgentNotificationApiException) {
                // A 409 drops the row from the list instead of showing the error banner; e.g.
                // Ready([3, 7, 9]) with item 7 becomes Ready([3, 9]). If the state is no longer
                // Ready, it is left as it is.
                if (e.status == 409) {
                    inboxState = (inboxState as? InboxState.Ready)?.let { ready ->
                        InboxState.Ready(ready.items.filterNot { it.id == item.id })
                    } ?: inboxState
                } else {
                    actionFailed = true
                }
            } catch (e: Exception) {
                actionFailed = true
            } finally {
                // Runs on success, failure and cancellation alike, so the rows become tappable
                // again in every case.
                busyId = null
            }
        }
    }

    // Dismisses all notifications on the server and, only when that succeeds, empties the local
    // list. On failure the list is kept and the error banner is shown.
    fun clearAll() {
        clearing = true
        actionFailed = false
        scope.launch {
            try {
                withSession(session, refreshSession) { api -> dismissAllNotifications(api) }
                inboxState = InboxState.Ready(emptyList())
            } catch (e: Exception) {
                actionFailed = true
            } finally {
                clearing = false
                // The confirmation dialog closes whether the request succeeded or failed.
                confirmClearVisible = false
            }
        }
    }

    // Load on open and on retry; refresh after a 401.
    LaunchedEffect(accessToken, retry) {
        // Each restart first shows the spinner, including a retry from the Failed state.
        inboxState = InboxState.Loading
        inboxState = runCatching {
            // A 401 from the fetch gets one refresh-and-retry inside withSession; any other
            // failure ends in Failed.
            withSession(session, refreshSession) { api -> fetchInboxNotifications(api) }
        }.fold(
            onSuccess = { InboxState.Ready(it) },
            // A cancelled load (the session changed mid-refresh) must not overwrite the newer one.
            onFailure = { if (it is kotlinx.coroutines.CancellationException) throw it else InboxState.Failed },
        )
    }

    // Scroll the highlighted row into view once the inbox is Ready.
    LaunchedEffect(inboxState, highlightId) {
        // Nothing to scroll to until the list is loaded; this effect reruns when inboxState
        // becomes Ready.
        val ready = inboxState as? InboxState.Ready ?: return@LaunchedEffect
        // highlightId may be absent from this inbox load.
        val targetIndex = ready.items.indexOfFirst { it.id == highlightId }
        // indexOfFirst gives -1 when the id is absent or highlightId is null, and then no scroll
        // happens.
        if (targetIndex >= 0) {
            // Jump without animation.
            listState.scrollToItem(index = targetIndex)
        }
    }

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = MaterialTheme.colorScheme.surface,
        dragHandle = { BottomSheetDefaults.DragHandle() },
    ) {
        // Empty in the Loading and Failed states, so the clear-all button below appears only for a
        // loaded, non-empty inbox.
        val readyItems = (inboxState as? InboxState.Ready)?.items.orEmpty()
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(SHEET_HEIGHT_FRACTION),
        ) {
            // Title bar: centered label, close on the left, clear-all affordance on the right.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp, vertical = 4.dp),
            ) {
                // The title is aligned to the Box's center on its own, so it stays centered
                // whatever the Row's buttons take up.
                Text(
                    text = stringResource(R.string.notification_inbox_title),
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleMedium,
                    textAlign = TextAlign.Center,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = onDismiss) {
                        Icon(painter = painterResource(R.drawable.ic_notif_close),
                            contentDescription = stringResource(R.string.notification_inbox_close))
                    }
                    // The weighted spacer pushes the clear-all button to the right edge.
                    Spacer(Modifier.weight(1f))
                    if (readyItems.isNotEmpty()) {
                        // Only opens the confirmation dialog; the request is sent from the
                        // dialog's confirm button.
                        TextButton(onClick = { confirmClearVisible = true }) {
                            Text(
                                stringResource(R.string.notification_inbox_clear_all),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }

            if (actionFailed) {
                Text(
                    text = stringResource(R.string.notification_inbox_action_failed),
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // Capturing the state in a val lets the Ready branch use the smart-cast items.
            when (val state = inboxState) {
                InboxState.Loading -> CenteredBox { CircularProgressIndicator() }

                InboxState.Failed -> CenteredBox {
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            stringResource(R.string.notification_inbox_error_title),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurface,
                        )
                        Text(
                            stringResource(R.string.notification_inbox_error_hint),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                        // Bumps the counter keyed by the load effect, which restarts the fetch.
                        Button(onClick = { retry++ }) {
                            Text(stringResource(R.string.notification_inbox_retry))
                        }
                    }
                }

                is InboxState.Ready -> {
                    val items = state.items
                    if (items.isEmpty()) {
                        CenteredBox {
                            Text(
                                stringResource(R.string.notification_inbox_empty),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    } else {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            state = listState,
                        ) {
                            // Keying rows by id keeps each row's identity when a 409 removes an
                            // item from the middle of the list.
                            items(items, key = { it.id }) { item ->
                                val isBusy = busyId == item.id
                                NotificationRow(
                                    notification = item,
                                    busy = isBusy,
                                    enabled = !isBusy && !clearing,
                                    highlighted = item.id == highlightId,
                                    onClick = { consume(item) },
                                )
                                // Puts a divider between rows but none after the last; the 64 dp
                                // start inset lines it up with the text column, past the icon.
                                if (item != items.last()) {
                                    HorizontalDivider(
                                        modifier = Modifier.padding(start = 64.dp),
                                        color = MaterialTheme.colorScheme.outlineVariant,
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    if (confirmClearVisible) {
        // Tapping outside or pressing back does nothing while the clear request runs, so the
        // dialog stays until clearAll's finally block closes it.
        AlertDialog(
            onDismissRequest = { if (!clearing) confirmClearVisible = false },
            confirmButton = {
                TextButton(onClick = ::clearAll, enabled = !clearing) {
                    Text(stringResource(R.string.notification_inbox_clear_all_confirm,
                        stringResource(R.string.notification_inbox_clear_all)))
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClearVisible = false }, enabled = !clearing) {
                    Text("取消")
                }
            },
            title = {
                Text(stringResource(R.string.notification_inbox_clear_all_title))
            },
            text = {
                Text(stringResource(R.string.notification_inbox_clear_all_message))
            },
        )
    }
}

/**
 * Fills the space left under the header and centers a single piece of content, used for the
 * spinner, the error block and the empty message.
 */
@Composable
private fun CenteredBox(content: @Composable () -> Unit) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) { content() }
}

/**
 * A single inbox entry with an icon, a title cut to two lines and a formatted creation time. A
 * small spinner appears at the end while busy.
 */
@Composable
private fun NotificationRow(
    notification: AgentNotification,
    busy: Boolean,
    enabled: Boolean,
    highlighted: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (highlighted) MaterialTheme.colorScheme.primary.copy(alpha = 0.06f)
                else MaterialTheme.colorScheme.surface,
            )
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Leading icon in a tinted circle.
        Box(
            modifier = Modifier.height(24.dp).width(36.dp),
            contentAlignment = Alignment.Center,
        ) {
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    painter = painterResource(notificationIconRes(notification.icon)),
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.primary,
                )
            }
        }
        Spacer(Modifier.width(12.dp))

        // The weighted column takes all width left after the icon and the optional spinner, so
        // long titles wrap or ellipsize instead of pushing them out.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = notification.title,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = AgentNotificationApiContract.formatTime(notification.createdAt),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // The spacer and spinner are added only while busy, so idle rows give the text column the
        // full width.
        if (busy) {
            Spacer(Modifier.width(12.dp))
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
            )
        }
    }
}

/**
 * Maps a notification's icon key to a drawable after trimming whitespace; both word keys and emoji
 * keys are accepted, and any unknown or empty key falls back to the bell icon.
 */
private fun notificationIconRes(iconKey: String): Int =
    when (iconKey.trim()) {
        "apply_status", "📬" -> R.drawable.ic_notif_apply_status
        "interview", "interview_report", "interview_report_ready", "📋", "🎤" -> R.drawable.ic_notif_interview
        "job_match", "job", "💼" -> R.drawable.ic_notif_job_match
        else -> R.drawable.ic_notif_bell
    }


/**
 * Runs block with an API client built from the given session. Only a 401 triggers refreshSession;
 * if that returns null the original exception is rethrown, otherwise block runs exactly once more
 * with the refreshed base URL and token. A second failure, including another 401, propagates to
 * the caller.
 */
private suspend fun <T> withSession(
    session: StoredSession,
    refreshSession: suspend () -> StoredSession?,
    block: suspend (AgentNotificationApi) -> T,
): T {
    return try {
        block(AgentNotificationApi(session.apiBaseURL, session.accessToken))
    } catch (e: AgentNotificationApiException) {
        // Non-401 errors, such as the 409 handled in consume, reach the caller unchanged, with no
        // refresh.
        if (e.status != 401) throw e
        val refreshed = refreshSession() ?: throw e
        block(AgentNotificationApi(refreshed.apiBaseURL, refreshed.accessToken))
    }
}
