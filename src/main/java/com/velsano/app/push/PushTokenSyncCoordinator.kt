package com.velsano.app.push

import com.velsano.app.auth.AuthApi
import com.velsano.app.auth.SessionAccess
import com.velsano.app.auth.SessionAuthCoordinator
import com.velsano.app.auth.SessionSnapshot
import com.velsano.app.auth.StoredSession
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class PushTokenSyncCoordinator(
    private val sessions: SessionAccess,
    private val auth: SessionAuthCoordinator,
    private val registration: () -> PushRegistrationStore.State?,
    private val device: PushDeviceInfo,
    private val store: PushSyncStore,
    private val scope: CoroutineScope,
    private val enabled: Boolean = true,
    private val transport: PushDeviceTransport = PushDeviceApi(),
    private val remoteLogout: suspend (StoredSession) -> Unit = { session ->
        AuthApi(session.apiBaseURL).logout(session.refreshToken, session.accessToken, device.appId, device.installationId)
    },
    private val log: (String, Int?) -> Unit = { _, _ -> },
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
    private val jitter: (Long) -> Long = { base -> (base * Random.nextDouble(1.0, 1.2)).toLong() },
) {
    private data class Key(
        val generation: Long,
        val baseURL: String,
        val userId: String,
        val provider: String,
        val token: String,
    )

    private val wakeups = Channel<Unit>(Channel.CONFLATED)
    private val logouts = ConcurrentLinkedQueue<SessionSnapshot>()
    private var started = false
    private var attempted: Key? = null
    private var completed: Key? = null
    // Key and access token for which registration was rejected; retried only once either changes.
    private var blocked: Pair<Key, String>? = null
    private var failures = 0
    private var nextAttemptAt = Long.MIN_VALUE
    private var retryJob: Job? = null
    private val lifecycle = Any()

    init {
        scope.launch {
            for (ignored in wakeups) {
                // Pending logouts are drained before any registration attempt.
                while (true) {
                    val dead = logouts.poll() ?: break
                    val session = dead.session
                    if (session == null) {
                        log("logout_completed", null)
                    } else {
                        try {
                            remoteLogout(session)
                            val binding = store.read()
                            if (binding?.userId == session.userId &&
                                binding.baseURL == session.apiBaseURL.trimEnd('/')
                            ) {
                                store.save(null)
                            }
                            log("logout_completed", null)
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            log("logout_unconfirmed", (e as? PushDeviceApiException)?.status)
                        }
                    }
                    completed = null
                    attempted = null
                    blocked = null
                }
                try {
                    synchronize()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    scheduleRetry(e)
                }
            }
        }
    }

    fun observe(session: StateFlow<StoredSession?>, tokens: StateFlow<PushRegistrationStore.State?>) {
        check(!started) { "Push sync already observing" }
        started = true
        scope.launch { session.collect { requestSync() } }
        scope.launch { tokens.collect { requestSync() } }
    }

    fun requestSync() {
        wakeups.trySend(Unit)
    }

    fun logout() {
        synchronized(lifecycle) {
            var current = sessions.snapshot()
            if (current.session == null) return
            while (!sessions.replace(current, null)) {
                val latest = sessions.snapshot()
                if (latest.generation != current.generation || latest.session == null) return
                current = latest
            }
            logouts.add(current)
        }
        requestSync()
    }

    private fun key(): Key? = synchronized(lifecycle) {
        val active = sessions.snapshot()
        val session = active.session ?: return null
        val token = registration() ?: return null
        Key(
            active.generation,
            session.apiBaseURL.trimEnd('/'),
            session.userId,
            token.providerId.wire,
            token.token,
        )
    }

    private suspend fun synchronize() {
        if (!enabled) return
        val target = key()
        if (target == null) {
            completed = null
            blocked = null
            retryJob?.cancel()
            return
        }
        if (target != attempted) {
            attempted = target
            failures = 0
            nextAttemptAt = Long.MIN_VALUE
            blocked = null
            retryJob?.cancel()
        }
        val active = sessions.snapshot().session ?: return
        if (completed == target || blocked == target to active.accessToken) return
        if (now() < nextAttemptAt) return
        if (logouts.isNotEmpty()) { requestSync(); return }
        val previous = store.read()
        // Same server but another provider: the old registration is removed first.
        if (
            previous != null &&
            previous.baseURL == target.baseURL &&
            previous.provider != target.provider
        ) {
            if (previous.userId != target.userId) {
                blocked = target to active.accessToken
                log("provider_switch_requires_previous_logout", null)
                return
            }
            if (!authenticated(target) { session ->
                    transport.unregister(session.apiBaseURL, session.accessToken, device, previous.provider)
                }) return
            store.save(null)
        }
        if (key() != target) { requestSync(); return }
        if (logouts.isNotEmpty()) { requestSync(); return }
        val binding = PushBinding(target.baseURL, target.userId, target.provider)
        if (previous != binding && (
                previous == null || previous.baseURL != target.baseURL ||
                previous.userId == target.userId
            )) {
            store.save(binding)
        }
        val registered = authenticated(target) { session ->
            transport.register(
                session.apiBaseURL, session.accessToken, device,
                target.provider, target.token,
            )
        }
        if (registered) {
            if (store.read() != binding) {
                store.save(binding)
            }
            if (key() == target) {
                completed = target
                failures = 0
                retryJob?.cancel()
                log("registered", null)
            } else {
                requestSync()
            }
        } else {
            requestSync()
        }
    }

    // Runs the operation for the current session, refreshing it once on a 401.
    private suspend fun authenticated(
        target: Key,
        operation: suspend (StoredSession) -> Unit,
    ): Boolean {
        if (key() != target || logouts.isNotEmpty()) return false
        val active = sessions.snapshot()
        val session = active.session ?: return false
        if (active.generation != target.generation) return false
        return try {
            operation(session)
            true
        } catch (e: PushDeviceApiException) {
            if (e.status != 401 || key() != target) throw e
            val refreshed = auth.refresh(active) ?: run {
                if (key() == target) throw IOException("Session refresh temporarily unavailable")
                return false
            }
            if (key() != target || logouts.isNotEmpty()) return false
            operation(refreshed.session ?: return false)
            true
        }
    }

    private fun scheduleRetry(error: Exception) {
        val target = key()
        if (target == null) return
        if (target != attempted) {
            requestSync()
            return
        }
        val status = (error as? PushDeviceApiException)?.status
        log("registration_failed", status)
        if (status != null && status != 404 && status != 408 && status != 429 && status < 500) {
            blocked = target to (sessions.snapshot().session?.accessToken ?: "")
            return
        }
        val base = longArrayOf(1_000, 5_000, 30_000, 60_000)[failures.coerceAtMost(3)]
        failures = (failures + 1).coerceAtMost(4)
        val delayMs = maxOf(
            jitter(base),
            (error as? PushDeviceApiException)?.retryAfterMs ?: 0L,
            if (status == 404) 60_000L else 0L,
        )
        val current = now()
        nextAttemptAt = if (current > Long.MAX_VALUE - delayMs) Long.MAX_VALUE else current + delayMs
        retryJob?.cancel()
        retryJob = scope.launch { delay(delayMs); requestSync() }
    }
}
