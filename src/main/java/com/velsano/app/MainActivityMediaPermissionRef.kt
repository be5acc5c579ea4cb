/*
 * Exposes MainActivity's media-permission request as a plain function value.
 */
package com.velsano.app

internal fun mediaPermissionRequester(activity: MainActivity): (List<String>, (Boolean) -> Unit) -> Unit =
    activity::requestMediaPermissions
