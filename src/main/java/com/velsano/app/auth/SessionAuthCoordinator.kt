/*
 * Refreshes one session at a time under a mutex and rechecks stored state before and after the
 * network call, so only the requesting generation changes.
 */
package com.velsano.app.auth

import com.velsano.app.auth.AuthApiContract.TokenRefreshResult
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Coalesces same-generation refresh attempts or lets a concurrent sign-in supersede the refresh
 * result. A refresh that started before the user re-authenticated must never restore old tokens or
 * sign the new session out because the old refresh token was revoked.
 */
class SessionAuthCoordinator(
    private val sessions: SessionAccess,
    private val refreshTokens: suspend (StoredSession) -> AuthApiContract.TokenRefreshResult = { session ->
        AuthApi(session.apiBaseURL).refreshTokens(session.refreshToken)
    }
) {
    private val refreshMutex = Mutex()

    suspend fun refresh(expected: SessionSnapshot): SessionSnapshot? = refreshMutex.withLock {
        val previous = expected.session ?: return@withLock null
        val current = sessions.snapshot()
        // A new generation or a sign-out means the caller's session is gone, so nothing in storage
        // is touched.
        if (current.generation != expected.generation || current.session == null) return@withLock null
        // Same generation but different tokens means an earlier queued refresh already succeeded,
        // so its result is reused.
        if (current.session != previous) return@withLock current

        // With no usable refresh token, the session is cleared.
        if (previous.refreshToken.isBlank()) {
            sessions.replace(current, null)
            return@withLock null
        }

        when (val result = refreshTokens(previous)) {
            is TokenRefreshResult.Success -> {
                val refreshed = previous.copy(accessToken = result.accessToken, refreshToken = result.refreshToken)
                // If replace returns false, the new tokens are dropped and the caller gets null.
                if (!sessions.replace(current, refreshed)) return@withLock null
                val updated = sessions.snapshot()
                if (updated.generation != expected.generation || updated.session == null) null else updated
            }

            is TokenRefreshResult.Unauthorized -> {
                // A rejected token clears the session against the pre-call snapshot; a Failed
                // result returns null and keeps the session.
                sessions.replace(current, null)
                null
            }

            is TokenRefreshResult.Failed -> null
        }
    }
}
