/*
 * Two push request actions: ask at runtime, or open settings.
 */
package com.velsano.app.push

enum class PushRequestAction {
    RequestRuntime,
    OpenSettings,
}
