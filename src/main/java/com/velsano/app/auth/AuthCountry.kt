/*
 * A phone number passes only if it is all digits and its length is in range, e.g. eleven digits
 * for mainland China.
 */
package com.velsano.app.auth

data class AuthCountry(
    val regionCode: String,
    val name: String,
    val code: String,
    val expectedLengths: IntRange
) {
    fun isValid(phone: String): Boolean = phone.length in expectedLengths && phone.all(Char::isDigit)
    val dialCodeDigits: String get() = code.removePrefix("+")
}
