/*
 * Identifies push providers, each with a fixed lowercase wire string.
 */
package com.velsano.app.push

enum class PushProviderId(val wire: String) {
    Oppo("oppo"),
}
