/*
 * Holds one process-wide runtime manager, the H5 source chosen at cold start, and the latest check
 * message with its time. freeze resolves the source once under a lock: when the runtime config is
 * disabled it uses the bundled h5/index.html; otherwise it runs the manager's cold-start selection
 * with a compatibility filter and falls back to bundled if that throws. The chosen source then
 * stays fixed for the whole process. status combines that source with the manager's active and
 * pending records and the manifest URL for display.
 */
package com.velsano.app.h5runtime

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * 进程内单例：注册表真相源 + 冷启动选择结果 + 最近一次检查状态（设置页展示用）。
 * 选择一次即冻结本次进程生效的 H5 Source（但设置页/检查器可查看最新值）。
 */
object H5RuntimeController {

    private const val TAG = "ZhiyaH5Runtime"

    @Volatile private var managerOrNull: H5RuntimeManager? = null
    @Volatile private var frozenSource: H5RuntimeSource? = null
    @Volatile private var lastCheck: String = "尚未检查"
    @Volatile private var lastCheckAt: String = ""

    fun manager(context: Context): H5RuntimeManager {
        managerOrNull?.let { return it }
        synchronized(this) {
            managerOrNull?.let { return it }
            // The context is only used on the first call; later callers get the same manager
            // whatever context they pass.
            val storage = FileH5RuntimeStorage(File(context.filesDir, "h5-runtime"))
            val m = H5RuntimeManager(storage)
            managerOrNull = m
            return m
        }
    }

    /**
     * 冷启动解析并冻结本次进程使用的 Source。应在首屏加载前调用一次。
     */
    fun freeze(context: Context): H5RuntimeSource {
        frozenSource?.let { return it }
        synchronized(this) {
            // Rechecked inside the lock so two concurrent first callers don't both run selection.
            frozenSource?.let { return it }
            val mgr = manager(context)
            val baseUrlOverride = H5RuntimeDevConfig.baseUrlOverride(context)
            if (!H5RuntimeConfig.isEnabled(baseUrlOverride)) {
                // 未启用远端 manifest 时直接使用随包 h5。
                val bundled = H5RuntimeSource.Bundled(H5RuntimeManager.DEFAULT_BUNDLED_ENTRY)
                Log.i(TAG, "h5 runtime disabled; using bundled h5")
                frozenSource = bundled
                return bundled
            }
            val sel = runCatching {
                mgr.selectAtColdStart { record ->
                    H5Manifest.incompatibilityReason(record.compatibility, H5RuntimeBootstrap.BuildConfigCompat.appBuild)
                }
            }.getOrElse { e ->
                Log.w(TAG, "cold start selection failed, falling back to bundled", e)
                // Only the source is given here, so the promotion and discard logging below has
                // nothing to report on this path.
                H5RuntimeManager.Selection(H5RuntimeSource.Bundled(H5RuntimeManager.DEFAULT_BUNDLED_ENTRY))
            }
            sel.discardedPendingReason?.let { Log.w(TAG, "pending discarded: $it") }
            sel.promoted?.let { Log.i(TAG, "promoted pending ${it.versionId.take(12)} (${it.displayVersion}) to active") }
            val source: H5RuntimeSource = sel.source
            val sourceLog = when (source) {
                is H5RuntimeSource.Bundled -> "using bundled h5 (${source.assetEntry})"
                is H5RuntimeSource.Downloaded -> "using downloaded h5 ${source.versionId.take(12)} (${source.displayVersion})"
            }
            Log.i(TAG, sourceLog)
            // Once stored, later freeze calls return this value even if the manager's active or
            // pending versions change.
            frozenSource = source
            return source
        }
    }

    /**
     * Before freeze, the bundled entry is returned without being stored, so a later freeze can
     * still select a downloaded version.
     */
    fun source(): H5RuntimeSource = frozenSource ?: H5RuntimeSource.Bundled(H5RuntimeManager.DEFAULT_BUNDLED_ENTRY)

    fun status(context: Context): Status = Status(
        source = source(),
        activeVersion = manager(context).readActive(),
        pendingVersion = manager(context).readPending(),
        manifestUrl = H5RuntimeConfig.manifestUrl(H5RuntimeDevConfig.baseUrlOverride(context)),
        lastCheck = lastCheck,
        lastCheckAt = lastCheckAt
    )

    fun recordCheck(message: String) {
        lastCheck = message
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe; the time is local.
        lastCheckAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }

    data class Status(
        val source: H5RuntimeSource,
        val activeVersion: H5RuntimeManager.VersionRecord?,
        val pendingVersion: H5RuntimeManager.VersionRecord?,
        val manifestUrl: String,
        val lastCheck: String,
        val lastCheckAt: String
    )

    /**
     * 清除下载版本（传入当前正在使用的下载版本 id），下次冷启动回到随包 h5。
     */
    fun clearDownloaded(context: Context) {
        /**
         * Null when the process runs bundled h5. The frozen source is left unchanged, so this
         * process keeps serving it until restart.
         */
        val current = (source() as? H5RuntimeSource.Downloaded)?.versionId
        manager(context).clearDownloaded(current)
        recordCheck("已清除下载版本，下次冷启动回到随包")
    }

    // 重置单例状态，供测试使用。
    internal fun resetForTest() {
        // Clearing both fields makes the next call rebuild the manager and run selection again.
        frozenSource = null
        managerOrNull = null
        lastCheck = "尚未检查"
        lastCheckAt = ""
    }
}
