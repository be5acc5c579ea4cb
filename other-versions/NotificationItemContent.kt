/*
 * Renders one notification row in a lazy list from the item scope and index. It reads the shared
 * busyId and clearing states to set the row's busy, enabled and highlighted flags. It gives
 * NotificationRow a click handler that is kept across recompositions. The handler passes the item,
 * session, callbacks and shared state holders to scope.consume, so every row's handler gets the
 * same state holders.
 */
package com.velsano.app.ui.notifications

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.velsano.app.auth.StoredSession
import com.velsano.app.notifications.AgentNotification

import kotlinx.coroutines.CoroutineScope

internal class NotificationItemContent(
    private val items: List<AgentNotification>,
    private val highlightId: Long?,
    private val scope: CoroutineScope,
    private val session: StoredSession,
    private val refreshSession: suspend () -> StoredSession?,
    private val onConsumed: (String?) -> Unit,
    private val onDismiss: () -> Unit,
    private val busyId: MutableState<Long?>,
    private val clearing: MutableState<Boolean>,
    private val actionFailed: MutableState<Boolean>,
    private val state: MutableState<InboxState>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Bits 6 hold the itemScope status. When the caller left them zero, the composer is asked
        // and 4 is recorded for changed or 2 for unchanged.
        if (changed and 6 == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        // Index uses bits 48 the same way: 32 if changed, 16 if not.
        if (changed and 48 == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Masking with 147 gives 146 only when itemScope (2) and index (16) are unchanged, bit 128
        // is set and bit 1 is clear; only then may the row skip. A new index sets 32 instead of
        // 16, so the masked value is 130 and the body runs.
        if (composer.shouldExecute(dirty and 147 != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }

            val item = items[index]
            composer.startReplaceGroup(-995781728)
            sourceInformation(composer, "C*297@12484L17,292@12163L373:NotificationInboxSheet.kt#yu1xne")
            val busy = busyId.value
            val isBusy = busy == item.id
            // Actions are enabled only while no row is busy and clearing is false.
            val canAct = busy == null && !clearing.value
            // A null highlightId highlights no row.
            val isHighlighted = highlightId != null && item.id == highlightId
            sourceInformationMarkerStart(composer, -1833227393, "CC(remember):NotificationInboxSheet.kt#9igjgp")
            // Any changed capture rebuilds the handler, so a different item in this slot never
            // keeps the previous item's handler.
            val invalid = composer.changedInstance(scope) or
                composer.changedInstance(session) or
                composer.changedInstance(refreshSession) or
                composer.changed(onConsumed) or
                composer.changed(onDismiss) or
                composer.changedInstance(item)
            // Reuse the remembered click handler unless one of its captures changed.
            var remembered = composer.rememberedValue()
            // Composer.Empty means nothing is stored yet at this slot.
            if (invalid || remembered === Composer.Empty) {
                remembered = {
                    scope.consume(
                        item = item,
                        session = session,
                        refreshSession = refreshSession,
                        onConsumed = onConsumed,
                        onDismiss = onDismiss,
                        state = state,
                        busyId = busyId,
                        actionFailed = actionFailed,
                    )
                }
                composer.updateRememberedValue(remembered)
            }
            @Suppress("UNCHECKED_CAST")
            val onAction = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            NotificationRow(
                item = item,
                busy = isBusy,
                actionsEnabled = canAct,
                isHighlighted = isHighlighted,
                onAction = onAction,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, the row keeps its previous output.
            composer.skipToGroupEnd()
        }
    }
}
