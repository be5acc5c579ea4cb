/*
 * Converts between bytes and unpadded URL-safe Base64.
 */
package com.velsano.app.h5runtime

import java.util.Base64

object Base64Url {
    fun decode(value: String): ByteArray {
        require(Regex("^[A-Za-z0-9_-]*$").matches(value)) { "invalid base64url" }
        val normalized = value.replace('-', '+').replace('_', '/')
        // Restores the stripped padding. For example, a length of 6 gives (4 - 2) % 4 = 2 '='
        // characters, and a length of 8 gives none.
        val padding = "=".repeat((4 - normalized.length % 4) % 4)
        return Base64.getDecoder().decode(normalized + padding)
    }

    fun encode(bytes: ByteArray): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}
