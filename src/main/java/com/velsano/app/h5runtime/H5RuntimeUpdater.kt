/*
 * Runs one hot-update check. It fetches a signed manifest and verifies the signature, the channel
 * and app compatibility. It then compares the manifest against the running, active and pending
 * versions to decide whether anything is needed. If so, it downloads the bundle, checks its size
 * and SHA-256, and hands it to H5RuntimeManager as pending. Every failure returns an
 * Outcome.Failed tagged with the stage that failed.
 */
package com.velsano.app.h5runtime

import java.io.IOException
import java.security.MessageDigest

/**
 * 热更下载器：拉取清单 → 签名校验 → 渠道校验 → 兼容闸门 → 下载 + sha256 校验 → 装入 pending。
 * 不做切换。网络经 [HttpFetcher] 注入。
 */
class H5RuntimeUpdater(
    private val manager: H5RuntimeManager,
    private val fetcher: HttpFetcher,
    /** 给定 keyId 返回公钥（供 [H5Manifest.verify] 使用） */
    private val publicKeyFor: (String) -> ByteArray?,
    /** 当前 App 的构建号（兼容闸门使用） */
    private val appBuild: Long,
    /** 期望渠道；与清单 channel 不符拒绝 */
    private val expectedChannel: String,
    private val currentSource: () -> H5RuntimeSource = { H5RuntimeController.source() },
) {

    /** 网络拉取抽象 */
    interface HttpFetcher {
        @Throws(IOException::class)
        fun getText(url: String): String
        @Throws(IOException::class)
        fun getBytes(url: String): ByteArray
    }

    sealed interface Outcome {
        /** 远端版本 == 当前已激活版本，无需更新 */
        data class UpToDate(val versionId: String?) : Outcome
        /** 新版已下载并暂存到 pending */
        data class Staged(val versionId: String, val displayVersion: String) : Outcome
        /** 本次热更未完成，不在此层抛异常 */
        data class Failed(val stage: String, val reason: String) : Outcome
    }

    /**
     * 执行一次检查：清单→校验→（若新版本且兼容）下载→sha256→装入 pending。
     * 任一步失败返回 [Outcome.Failed]，不抛异常。
     */
    fun checkAndStage(manifestUrl: String, onDownloadStarted: () -> Unit = {}): Outcome {
        // 1) 拉取清单
        val text = try {
            fetcher.getText(manifestUrl)
        } catch (e: Throwable) {
            // Throwable is caught, so errors also become Failed. The message falls back to the
            // exception's simple class name.
            return Outcome.Failed("fetch-manifest", e.message ?: e.javaClass.simpleName)
        }
        // 2) 验签
        val manifest = when (val r = H5Manifest.verify(text, publicKeyFor)) {
            is H5Manifest.Result.Ok -> r.payload
            is H5Manifest.Result.Rejected -> return Outcome.Failed("verify-manifest", r.reason)
        }
        // 3) 渠道隔离
        if (manifest.channel != expectedChannel) {
            // The channel is checked only after verification, so the compared value comes from a
            // verified payload. This stage reuses the verify-manifest tag.
            return Outcome.Failed("verify-manifest", "channel mismatch: ${manifest.channel} != $expectedChannel")
        }
        // 4) 兼容闸门
        H5Manifest.incompatibilityReason(manifest, appBuild)?.let {
            return Outcome.Failed("compatibility", it)
        }
        // 5) 丢弃过期的 pending；已是最新 → 什么也不做
        val record = manager.readActive()
        val pending = manager.readPending()
        // A pending bundle for a different version is stale and is removed before any up-to-date
        // check, so it is dropped even when the check then returns UpToDate.
        if (pending != null && pending.versionId != manifest.versionId) {
            try {
                manager.discardPending()
            } catch (e: Throwable) {
                return Outcome.Failed("discard-pending", e.message ?: e.javaClass.simpleName)
            }
        }
        // The running source is checked first, then the active record. Either match means there is
        // nothing to download.
        val current = currentSource()
        if (current is H5RuntimeSource.Downloaded && current.versionId == manifest.versionId) {
            return Outcome.UpToDate(manifest.versionId)
        }
        if (record?.versionId == manifest.versionId) {
            return Outcome.UpToDate(manifest.versionId)
        }
        // A version that is already staged returns Staged without downloading again.
        if (pending?.versionId == manifest.versionId) {
            return Outcome.Staged(manifest.versionId, manifest.displayVersion)
        }
        // Versions marked failed are not retried. The reason shows only the first 12 characters of
        // the id.
        if (manager.isMarkedFailed(manifest.versionId)) {
            return Outcome.Failed("previous-attempt", "版本 ${manifest.versionId.take(12)} 曾被标记失败")
        }

        // 6) 下载 + 尺寸/哈希校验
        onDownloadStarted()
        val bytes = try {
            fetcher.getBytes(manifest.bundleUrl)
        } catch (e: Throwable) {
            return Outcome.Failed("download", e.message ?: e.javaClass.simpleName)
        }
        // Size is checked before hashing, so a truncated download fails cheaply as size-check.
        if (bytes.size.toLong() != manifest.bundleSize) {
            return Outcome.Failed("size-check", "expected ${manifest.bundleSize}, got ${bytes.size}")
        }
        val sha = bytes.sha256Hex()
        // The comparison is exact and case-sensitive against the lowercase hex digest.
        if (sha != manifest.bundleSha256) {
            return Outcome.Failed("sha256", "bundle hash mismatch")
        }
        // 7) 装入 pending
        try {
            // Only bytes that passed both checks reach installPending. The record also stores the
            // compatibility gate derived from the manifest.
            manager.installPending(
                H5RuntimeManager.VersionRecord(
                    versionId = manifest.versionId,
                    displayVersion = manifest.displayVersion,
                    channel = manifest.channel,
                    publishedAt = manifest.publishedAt,
                    compatibility = H5Manifest.compatibilityGateOf(manifest),
                ),
                bytes,
            )
        } catch (e: Throwable) {
            return Outcome.Failed("install", e.message ?: e.javaClass.simpleName)
        }
        return Outcome.Staged(manifest.versionId, manifest.displayVersion)
    }

    // Each byte is formatted as two lowercase hex digits, even when negative, so the 32-byte
    // digest yields 64 characters.
    private fun ByteArray.sha256Hex(): String =
        MessageDigest.getInstance("SHA-256").digest(this).joinToString("") { "%02x".format(it) }
}
