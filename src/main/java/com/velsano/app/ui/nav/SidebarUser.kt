/*
 * Holds a display name and subtitle, compared by value as a data class.
 */
package com.velsano.app.ui.nav

data class SidebarUser(val displayName: String, val subtitle: String)
