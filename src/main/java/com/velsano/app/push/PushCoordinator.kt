/*
 * Picks one push provider from the candidates, registers this installation with it, and saves the
 * provider and token only when they differ from the stored record. observeSession collects the
 * session in scope and starts registerCurrentInstallation for each distinct signed-in user id,
 * unless the previous registration job is still active. The first successful selection attaches a
 * listener, and tokens that the provider pushes later go through the same persist path. The
 * selected provider and the registration job are mutable fields shared by coroutines in scope.
 */
package com.velsano.app.push

import android.util.Log
import com.velsano.app.auth.StoredSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 推送注册协调器：从候选厂商通道中选出一个，完成安装级注册，并把 registerId 记入本地。
 */
class PushCoordinator(
        private val candidates: List<PushProvider>,
        private val store: PushRegistrationStore,
        private val scope: CoroutineScope,
) {

    private var selected: PushProvider? = null

    /** 订阅登录态切换（`map` 后 `distinctUntilChanged` 滤掉同一用户的重发）：登录后发起一次注册，
     *  已有注册在途时不重复发起，登出时不再发起新的注册。 */
    fun observeSession(session: StateFlow<StoredSession?>) {
        scope.launch {
            session.map { it?.userId }
                    .distinctUntilChanged()
                    .collect { userId ->
                        if (userId == null) {
                            // 登出：只停止后续的注册动作；本机已拿到的厂商 token 保留。
                            Log.i(TAG, "已退出登录：保留安装级厂商 token，只停止后续注册")
                        } else if (registrationJob?.isActive == true) {
                            Log.i(TAG, "安装级注册已在途，不重复发起")
                        } else {
                            // The registration is a child of the collecting coroutine, so
                            // collection keeps running; a new user id that arrives during it is
                            // skipped by the isActive check above.
                            registrationJob = launch { registerCurrentInstallation() }
                        }
                    }
        }
    }

    /** 最近一次发起的注册协程，用于判断注册是否仍在途；首次注册前为 null。 */
    private var registrationJob: Job? = null

    /**
     * 选厂商只做一次，之后复用；拿到 token 后与本地记录比较，只有变化时才落库。
     */
    private suspend fun registerCurrentInstallation() {
        // If no provider can be chosen, selected stays null, so the next sign-in runs the
        // selection again.
        val provider = selected ?: selectProvider() ?: return

        // 读状态必须在注册之前：用注册前的本地记录判断 token 是否变化。
        val before = store.read()
        when (val outcome = provider.ensureRegistration()) {
            is PushRegistrationResult.Registered -> persist(provider.id, outcome.token, before)
            is PushRegistrationResult.Failed -> Log.w(TAG, "${provider.id.wire} 注册失败：${outcome.message}")
        }
    }

    private suspend fun selectProvider(): PushProvider? {
        val chosen = PushProviderSelector.select(candidates)
        if (chosen == null) {
            Log.i(TAG, "没有可用的厂商推送通道：未配置或本机不支持（${candidates.map { it.id.wire }}）")
            return null
        }
        Log.i(TAG, "选中厂商推送通道：${chosen.id.wire}")

        // 通道推来的新 token 与注册结果走同一条落库路径。
        chosen.attach(object : PushProviderListener {
            override fun onTokenChanged(token: String) {
                // The stored state is read when the token arrives, so a pushed token that equals
                // the saved one for this provider is not written again.
                scope.launch { persist(chosen.id, token, store.read()) }
            }

            override fun onTokenInvalidated() {
                // 只记录日志，由下一次注册重新获取 token。
                Log.w(TAG, "${chosen.id.wire} 报告 token 失效，等下一次注册")
            }
        })
        // The provider is cached only after the listener is attached, so later registrations reuse
        // it without attaching again.
        selected = chosen
        return chosen
    }

    /** 通道与 token 都与本地记录相同时沿用记录，否则保存新的 registerId。 */
    private fun persist(providerId: PushProviderId, token: String, before: PushRegistrationStore.State?) {
        // A null record always saves, because a non-null token never equals null. A record of (A,
        // "t1") with a new (A, "t1") returns here, while (B, "t1") saves.
        if (before?.token == token && before.providerId == providerId) {
            Log.i(TAG, "${providerId.wire} registerId 未变化，沿用本地记录")
            return
        }

        store.save(providerId, token)
        Log.i(TAG, "${providerId.wire} registerId 已获取")
    }

    private companion object {
        const val TAG = "PushCoordinator"
    }
}
