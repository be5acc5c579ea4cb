/*
 * Plain value holder for the base URL, user id and provider that PrefsPushSyncStore stores
 * together.
 */
package com.velsano.app.push

data class PushBinding(val baseURL: String, val userId: String, val provider: String)
