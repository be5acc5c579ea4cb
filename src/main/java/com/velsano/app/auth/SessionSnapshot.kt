/*
 * Holds the stored session, or null, tagged with the generation the refresh coordinator compares.
 */
package com.velsano.app.auth

data class SessionSnapshot(
    val session: StoredSession?,
    val generation: Long
)
