/*
 * Error thrown by auth calls, carrying an optional server error code.
 */
package com.velsano.app.auth

class AuthApiException(message: String, val errorCode: String? = null) : RuntimeException(message)
