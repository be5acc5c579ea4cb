/*
 * Builds the process-wide objects once in onCreate, in dependency order: the session store, then
 * the refresh coordinator that wraps it, the notification channels, and finally the push pieces
 * that read both. A single registration store feeds the push coordinator and the token sync
 * coordinator. The push coordinator is created only when AppConfig.PUSH_ENABLED is set. The token
 * sync coordinator receives the store's read function and its current stream. The three public
 * members are lateinit, so reading them before onCreate has run throws
 * UninitializedPropertyAccessException.
 */
package com.velsano.app

import android.app.Application
import android.os.Build
import com.velsano.app.auth.SessionAuthCoordinator
import com.velsano.app.push.PrefsPushSyncStore
import com.velsano.app.push.PushDeviceInfo
import com.velsano.app.push.PushTokenSyncCoordinator
import com.velsano.app.auth.SessionStore
import com.velsano.app.push.PrefsPushRegistrationStore
import com.velsano.app.push.PushCoordinator
import com.velsano.app.push.PushNotificationChannels
import com.velsano.app.push.PushProviderRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** 进程级入口：登录态存储、通知渠道与推送注册。 */
class ZhiyaApplication : Application() {
    /**
     * Internal visibility lets code in the same module, such as the tests, save and read sessions
     * through this store directly.
     */
    internal lateinit var sessionStore: SessionStore
    /** One coordinator for every refresh, so its lock keeps two refreshes from spending the same token. */
    lateinit var sessionAuth: SessionAuthCoordinator
    /** 推送 token 与服务端同步；退出登录也经由它，先注销本机 token 再清会话。 */
    lateinit var pushSync: PushTokenSyncCoordinator
    /**
     * The SupervisorJob keeps one failed child coroutine from cancelling the others. Nothing here
     * cancels the scope, so its coroutines live as long as the process.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        // This must come first because sessionAuth and pushSync both take this store.
        sessionStore = SessionStore(this)
        sessionAuth = SessionAuthCoordinator(sessionStore)
        PushNotificationChannels.ensureCreated(this)
        val registrations = PrefsPushRegistrationStore(this)
        // When push is disabled, no provider is created, but pushSync below is still built, with
        // enabled set to false.
        if (AppConfig.PUSH_ENABLED) {
            PushCoordinator(PushProviderRegistry.create(this), registrations, scope)
                .observeSession(sessionStore.current)
        }
        // orEmpty turns a null versionName or Build field into an empty string, so every field of
        // the device info is non-null.
        val device = PushDeviceInfo(
            appId = packageName,
            installationId = DeviceIdentifier.anonymousId(this),
            appVersion = packageManager.getPackageInfo(packageName, 0).versionName.orEmpty(),
            osVersion = Build.VERSION.RELEASE.orEmpty(),
            deviceModel = Build.MODEL.orEmpty(),
            brand = Build.BRAND.orEmpty(),
        )
        pushSync = PushTokenSyncCoordinator(
            sessionStore, sessionAuth, registrations::read, device,
            PrefsPushSyncStore(this), scope, enabled = AppConfig.PUSH_ENABLED,
        )
        // Starts watching the session and token streams. PushRulesTest checks that a token is
        // registered once and sent again only when it changes.
        pushSync.observe(sessionStore.current, registrations.current)
    }
}
