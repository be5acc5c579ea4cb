/*
 * Session source with generation-checked replacement, used by the refresh coordinator.
 */
package com.velsano.app.auth

interface SessionAccess {
    fun snapshot(): SessionSnapshot
    fun replace(expected: SessionSnapshot, updated: StoredSession?): Boolean
}
