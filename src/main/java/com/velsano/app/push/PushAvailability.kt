/*
 * Three outcomes for whether push can be used, with a reason kept only for the temporary case.
 */
package com.velsano.app.push

sealed interface PushAvailability {
    data object Supported : PushAvailability
    data object Unsupported : PushAvailability
    data class TemporarilyUnavailable(val reason: String) : PushAvailability
}
