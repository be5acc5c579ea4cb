/*
 * Runs one hot-update check for the H5 bundle on the IO dispatcher. If the config is not enabled,
 * it returns a "config" failure without contacting the server. Otherwise it builds an
 * H5RuntimeUpdater from the config's fetcher, public-key lookup, built-in app build and channel,
 * and lets it stage any newer bundle. Each finished check is logged and passed to
 * H5RuntimeController.recordCheck.
 */
package com.velsano.app.h5runtime

import android.content.Context
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

object H5RuntimeBootstrap {
    private const val TAG = "DemoH5Runtime"
    private val checkMutex = Mutex()

    suspend fun checkInBackground(
        context: Context,
        manifestUrlOverride: String? = null,
        onDownloadStarted: () -> Unit = {},
    ): H5RuntimeUpdater.Outcome = withContext(Dispatchers.IO) {
        // The mutex makes overlapping calls run one at a time, so a second caller suspends until
        // the first check has finished with the manager.
        checkMutex.withLock {
        val manifestUrl = H5RuntimeConfig.manifestUrl(manifestUrlOverride)
        if (!H5RuntimeConfig.isEnabled(manifestUrlOverride)) {
            val message = "未配置热更地址或验签公钥，跳过热更检查"
            H5RuntimeController.recordCheck(message)
            return@withContext H5RuntimeUpdater.Outcome.Failed("config", message)
        }

        val manager = H5RuntimeController.manager(context)
        val outcome = H5RuntimeUpdater(
            manager = manager,
            fetcher = H5RuntimeConfig.UrlFetcher(),
            publicKeyFor = { keyId -> H5RuntimeConfig.publicKeyFor(keyId) },
            appBuild = BuildConfigCompat.appBuild,
            expectedChannel = H5RuntimeConfig.CHANNEL,
        ).checkAndStage(manifestUrl, onDownloadStarted)

        // Version ids are cut to 12 characters for the message. An UpToDate with a null versionId
        // shows the no-release text instead.
        val message = when (outcome) {
            is H5RuntimeUpdater.Outcome.UpToDate ->
                "已是最新（${outcome.versionId?.take(12) ?: "无发布"}）"
            is H5RuntimeUpdater.Outcome.Staged ->
                "已下载 ${outcome.versionId.take(12)}（${outcome.displayVersion}），下次冷启动生效"
            is H5RuntimeUpdater.Outcome.Failed ->
                "检查失败于 ${outcome.stage}：${outcome.reason}"
        }
        Log.i(TAG, message)
        H5RuntimeController.recordCheck(message)
        outcome
        }
    }

    internal object BuildConfigCompat {
        // 当前 App 内置构建号。
        val appBuild: Long = 18L
    }
}
