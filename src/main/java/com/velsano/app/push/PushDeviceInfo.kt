/*
 * Describes this installation to the push-token endpoints; PushDeviceApiContract writes each field
 * into the request bodies.
 */
package com.velsano.app.push

data class PushDeviceInfo(
    val appId: String,
    val installationId: String,
    val appVersion: String,
    val osVersion: String,
    val deviceModel: String,
    val brand: String,
)
