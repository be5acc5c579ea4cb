package com.velsano.app

import android.app.Application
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
    internal lateinit var sessionStore: SessionStore
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onCreate() {
        super.onCreate()
        sessionStore = SessionStore(this)
        PushNotificationChannels.ensureCreated(this)
        if (AppConfig.PUSH_ENABLED) {
            PushCoordinator(PushProviderRegistry.create(this), PrefsPushRegistrationStore(this), scope)
                .observeSession(sessionStore.current)
        }
    }
}
