/*
 * Registers and unregisters a push token with the app server; PushDeviceApi sends it over HTTP.
 */
package com.velsano.app.push

interface PushDeviceTransport {
    suspend fun register(baseURL: String, accessToken: String, device: PushDeviceInfo, provider: String, token: String)

    suspend fun unregister(baseURL: String, accessToken: String, device: PushDeviceInfo, provider: String)
}
