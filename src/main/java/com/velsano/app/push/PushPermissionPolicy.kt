/*
 * Maps a permission snapshot to a status, and picks whether to show the system prompt or open
 * settings.
 */
package com.velsano.app.push

object PushPermissionPolicy {
    const val RUNTIME_PERMISSION_SDK = 33

    fun status(snapshot: PushPermissionSnapshot): PushPermissionStatus {
        val fullyEnabled = snapshot.appNotificationsEnabled && !snapshot.serviceChannelBlocked
        // Below API 33 there is no runtime permission, so only the app switch and the service
        // channel decide. A blocked channel gives Disabled even when notifications are on.
        if (snapshot.sdkInt < RUNTIME_PERMISSION_SDK) {
            return if (fullyEnabled) PushPermissionStatus.Enabled else PushPermissionStatus.Disabled
        }
        if (snapshot.runtimeGranted) {
            return if (fullyEnabled) PushPermissionStatus.Enabled else PushPermissionStatus.Disabled
        }
        // The permission is not granted on 33 or later. If it was asked for before, the result is
        // Disabled; otherwise it is NotDetermined.
        return if (snapshot.requestedBefore) {
            PushPermissionStatus.Disabled
        } else {
            PushPermissionStatus.NotDetermined
        }
    }

    fun requestAction(status: PushPermissionStatus, sdkInt: Int): PushRequestAction {
        // Only an unasked device on 33 or later gets the runtime prompt. Every other case opens
        // settings.
        return if (sdkInt >= RUNTIME_PERMISSION_SDK && status == PushPermissionStatus.NotDetermined) {
            PushRequestAction.RequestRuntime
        } else {
            PushRequestAction.OpenSettings
        }
    }
}
