/*
 * Device-read inputs that PushPermissionPolicy.status turns into a permission status.
 */
package com.velsano.app.push

data class PushPermissionSnapshot(
    val sdkInt: Int,
    val runtimeGranted: Boolean,
    val appNotificationsEnabled: Boolean,
    val serviceChannelBlocked: Boolean,
    val requestedBefore: Boolean,
)
