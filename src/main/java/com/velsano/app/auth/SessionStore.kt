/*
 * Keeps the signed-in session in a private SharedPreferences file and mirrors it into a StateFlow
 * so observers see each change. Every read and write runs under one lock. save and clear bump a
 * generation counter, and snapshot pairs that counter with the current session. replace then acts
 * as a compare-and-set that refuses to write if either value has moved on since the snapshot was
 * taken.
 */
package com.velsano.app.auth

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** 应用层登录态持久化：本地只保存 token 会话。 */
internal class SessionStore(
    context: Context,
) : SessionAccess {
    private val prefs = context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    private val lock = Any()
    private var generation = 0L
    /**
     * The flow is seeded from disk at construction, so prefs and lock must be declared above it,
     * or read() would run before they are initialised.
     */
    private val _current = MutableStateFlow(read())
    val current: StateFlow<StoredSession?> = _current.asStateFlow()

    fun read(): StoredSession? = synchronized(lock) {
        val token = prefs.getString(KEY_ACCESS_TOKEN, null)
        // A missing or blank access token means there is no session; other missing fields fall
        // back to empty strings or the companion defaults.
        if (token.isNullOrBlank()) null else StoredSession(
            userId = prefs.getString(KEY_USER_ID, "").orEmpty(),
            accessToken = token,
            refreshToken = prefs.getString(KEY_REFRESH_TOKEN, "").orEmpty(),
            apiBaseURL = prefs.getString(KEY_API_BASE_URL, defaultApiBaseURL) ?: defaultApiBaseURL,
            environment = prefs.getString(KEY_ENVIRONMENT, defaultEnvironment) ?: defaultEnvironment,
            phoneMasked = prefs.getString(KEY_PHONE_MASKED, "").orEmpty(),
            nickname = prefs.getString(KEY_NICKNAME, "").orEmpty(),
        )
    }

    fun save(session: StoredSession): Unit = synchronized(lock) {
        generation += 1
        write(session)
    }

    override fun snapshot(): SessionSnapshot = synchronized(lock) {
        SessionSnapshot(session = _current.value, generation = generation)
    }

    override fun replace(
        expected: SessionSnapshot,
        updated: StoredSession?,
    ): Boolean = synchronized(lock) {
        // StoredSession is a data class, so this compares field values plus the counter. A
        // snapshot taken at generation 3 fails here once save() has moved the counter to 4, even
        // if the same session was saved again.
        if (SessionSnapshot(session = _current.value, generation = generation) != expected) {
            return false
        }
        // 只有快照仍未变化时才改写本地会话。
        if (updated == null) {
            clear()
        } else {
            write(updated)
        }
        true
    }

    private fun write(session: StoredSession) {
        prefs.edit()
            .putString(KEY_USER_ID, session.userId)
            .putString(KEY_ACCESS_TOKEN, session.accessToken)
            .putString(KEY_REFRESH_TOKEN, session.refreshToken)
            .putString(KEY_API_BASE_URL, session.apiBaseURL)
            .putString(KEY_ENVIRONMENT, session.environment)
            .putString(KEY_PHONE_MASKED, session.phoneMasked)
            .putString(KEY_NICKNAME, session.nickname)
            .apply()
        // apply() writes to disk in the background, so observers can get the new value before the
        // disk write is done.
        _current.value = session
    }

    fun clear(): Unit = synchronized(lock) {
        generation += 1
        // This removes every key in this preferences file, not only the ones written above.
        prefs.edit().clear().apply()
        _current.value = null
    }

    companion object {
        private const val NAME = "zhiya_session"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_API_BASE_URL = "api_base_url"
        private const val KEY_ENVIRONMENT = "environment"
        private const val KEY_PHONE_MASKED = "phone_masked"
        private const val KEY_NICKNAME = "nickname"
        val defaultApiBaseURL: String = "https://api.recruit-app.example"
        val defaultEnvironment: String = "release"
    }
}
