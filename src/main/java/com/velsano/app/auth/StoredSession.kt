package com.velsano.app.auth

/** 本地会话内容。 */
data class StoredSession(
    val userId: String,
    val accessToken: String,
    val refreshToken: String = "",
    val apiBaseURL: String,
    val environment: String,
    val phoneMasked: String = "",
    val nickname: String = "",
)
