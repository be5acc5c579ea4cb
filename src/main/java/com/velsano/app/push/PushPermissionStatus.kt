/*
 * Permission outcomes of PushPermissionPolicy, each with a fixed wire string.
 */
package com.velsano.app.push

enum class PushPermissionStatus(val wire: String) {
    Enabled("enabled"),
    Disabled("disabled"),
    NotDetermined("notDetermined"),
}
