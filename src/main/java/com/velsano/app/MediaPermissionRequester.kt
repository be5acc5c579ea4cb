package com.velsano.app

// Binds the media permission requester to MainActivity.requestMediaPermissions.
internal fun bindMediaPermissionRequester(
    activity: MainActivity,
): (List<String>, (Boolean) -> Unit) -> Unit = activity::requestMediaPermissions
