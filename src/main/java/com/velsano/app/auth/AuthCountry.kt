/*
 * A phone number passes only if it is all digits and its length is in range; mainland China (+86)
 * also keeps its mobile-number pattern.
 */
package com.velsano.app.auth

data class AuthCountry(
    val regionCode: String,
    val name: String,
    val code: String,
    val expectedLengths: IntRange
) {
    fun isValid(phone: String): Boolean =
        if (code == "+86") AuthApiContract.isValidChinaMainlandPhone(phone) else phone.length in expectedLengths && phone.all(Char::isDigit)
    val dialCodeDigits: String get() = code.removePrefix("+")
}
