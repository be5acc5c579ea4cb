/*
 * Keeps the push binding last sent to the server; PrefsPushSyncStore stores it in preferences.
 */
package com.velsano.app.push

interface PushSyncStore {
    fun read(): PushBinding?

    fun save(binding: PushBinding?)
}
