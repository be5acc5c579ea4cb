/*
 * Tracks which downloaded H5 bundle the app should load, using the injected storage for every
 * read, write and delete. It persists two JSON records, active and pending, and keeps unpacked
 * bundles under versions/<id>/. installPending unpacks and checks a zip, then records it as
 * pending without touching active. Later, selectAtColdStart checks that pending version, promotes
 * it or drops it, and resolves the source to load, falling back to the bundled entry. Files
 * prefixed failed- block promotion, and clearDownloaded resets all of this state.
 */
package com.velsano.app.h5runtime

import org.json.JSONObject

/**
 * H5 runtime 版本状态机与安装流程。
 *
 * 构造注入 [H5RuntimeStorage]：
 *
 * - 状态持久化：`active.json`（当前可用）/ `pending.json`（已下载未验证）
 * - 安装 pending：解压到 `versions/<id>/`、整包校验、失败清理
 * - 冷启动挑选：见 [selectAtColdStart]
 * - 卸载/重装：见 [clearDownloaded]
 */
class H5RuntimeManager(
    private val storage: H5RuntimeStorage,
    private val bundledEntry: String = DEFAULT_BUNDLED_ENTRY,
) {
    /** 已下载版本的持久态（对应磁盘上 `active.json` / `pending.json`）。 */
    data class VersionRecord(
        val versionId: String,
        val displayVersion: String,
        val channel: String,
        val publishedAt: String,
        val compatibility: H5Manifest.CompatibilityGate,
    ) {
        /**
         * The compatibility gate is written with the H5Manifest helper so that fromJson can read
         * it back with the matching helper.
         */
        fun toJson(): String {
            val obj = JSONObject().apply {
                put("versionId", versionId)
                put("displayVersion", displayVersion)
                put("channel", channel)
                put("publishedAt", publishedAt)
                put("compatibility", H5Manifest.compatibilityGateToJson(compatibility))
            }
            return obj.toString()
        }

        companion object {
            /**
             * The `return null` statements inside runCatching return from fromJson itself. A null
             * or blank input, a blank versionId, an unreadable gate or any parse exception all
             * yield null.
             */
            fun fromJson(raw: String?): VersionRecord? {
                if (raw.isNullOrBlank()) return null
                return runCatching {
                    val obj = JSONObject(raw)
                    val versionId = obj.optString("versionId")
                    // optString gives "" for a missing key, so a record without versionId is
                    // rejected here, while the other text fields simply default to "".
                    if (versionId.isBlank()) return null
                    val gate = H5Manifest.compatibilityGateFromJson(obj.optJSONObject("compatibility"))
                        ?: return null
                    VersionRecord(
                        versionId = versionId,
                        displayVersion = obj.optString("displayVersion"),
                        channel = obj.optString("channel"),
                        publishedAt = obj.optString("publishedAt"),
                        compatibility = gate,
                    )
                }.getOrNull()
            }
        }
    }

    /** 一次冷启动挑选的结果。 */
    data class Selection(
        val source: H5RuntimeSource,
        /** 本次由 pending 激活的版本；未激活时为 null。 */
        val promoted: VersionRecord? = null,
        /**
         * 本次丢弃的 pending 原因：
         * - 兼容性不匹配 / 文件不完整 / 已被标记失败 → 拒绝激活（悬空防护）
         * - 激活写入失败
         * - null 表示 pending 没有或被干净地激活
         */
        val discardedPendingReason: String? = null,
    )

    /**
     * The path is relative to the storage root, e.g. "v12" becomes "versions/v12".
     */
    fun versionDir(versionId: String): String = "$VERSIONS_DIR/$versionId"

    fun readActive(): VersionRecord? = VersionRecord.fromJson(storage.readText(ACTIVE_FILE))

    fun readPending(): VersionRecord? = VersionRecord.fromJson(storage.readText(PENDING_FILE))

    /** 主动丢弃 pending。 */
    fun discardPending() {
        storage.delete(PENDING_FILE)
        // Unlike the swallowed deletes elsewhere, this throws IllegalStateException when
        // pending.json still exists afterwards.
        check(!storage.exists(PENDING_FILE)) { "failed to discard pending version" }
    }

    /** 是否已标记失败。 */
    fun isMarkedFailed(versionId: String): Boolean = storage.exists(FAILED_MARKER_PREFIX + versionId)

    /**
     * 标记某个版本失败。
     *
     * 冷启动时带此标记的 pending 会被舍弃，不再重试；写入失败时忽略。
     */
    fun markFailed(versionId: String) {
        // The marker's name carries the id, e.g. "failed-v12"; its content is never read, only its
        // existence.
        runCatching { storage.writeText(FAILED_MARKER_PREFIX + versionId, "failed") }
    }

    /**
     * 计算本次冷启动应使用的版本。
     *
     * @param compatibilityProblem 兼容性闸门。非 null = 不兼容（返回值为原因）。
     */
    fun selectAtColdStart(
        compatibilityProblem: (VersionRecord) -> String? = { null },
    ): Selection {
        // Both records are read before pruning, so their directories survive even if pending is
        // discarded below.
        val active = readActive()
        val pending = readPending()
        // 删除不属于 active / pending 的版本目录，防止磁盘泄漏。
        pruneVersions(keepVersionIds = listOfNotNull(active?.versionId, pending?.versionId))

        if (pending == null) {
            // With no pending, sourceFor may still delete active.json if active is incompatible or
            // its directory is broken.
            return Selection(source = sourceFor(active, compatibilityProblem))
        }
        // The checks run in a fixed order: completeness, then failure marker, then compatibility,
        // then activation.
        val incompleteReason = validateVersionDir(pending.versionId)
        if (incompleteReason != null) {
            // 文件不完整（安装中断）→ 丢弃并删除版本目录。
            runCatching { storage.delete(PENDING_FILE) }
            runCatching { storage.deleteTree(versionDir(pending.versionId)) }
            return Selection(
                source = sourceFor(active, compatibilityProblem),
                discardedPendingReason = "pending 版本不完整：$incompleteReason",
            )
        }
        // This directory is left in place, but the next cold start prunes it because pending no
        // longer names it, unless active does.
        if (isMarkedFailed(pending.versionId)) {
            // 已标记失败 → 悬空防护，不立即删除目录。
            runCatching { storage.delete(PENDING_FILE) }
            return Selection(
                source = sourceFor(active, compatibilityProblem),
                discardedPendingReason = "pending 版本曾被标记失败，不再重试",
            )
        }
        val incompatible = compatibilityProblem(pending)
        if (incompatible != null) {
            // 不兼容 → 丢弃并删除版本目录。
            runCatching { storage.delete(PENDING_FILE) }
            runCatching { storage.deleteTree(versionDir(pending.versionId)) }
            return Selection(
                source = sourceFor(active, compatibilityProblem),
                discardedPendingReason = "pending 版本不兼容：$incompatible",
            )
        }
        try {
            // active.json is written before pending.json is deleted; if this write throws, pending
            // stays for a retry and the old active is still used.
            storage.writeText(ACTIVE_FILE, pending.toJson())
        } catch (t: Throwable) {
            // 激活写入失败，保留 pending 下次重试
            return Selection(
                source = sourceFor(active, compatibilityProblem),
                discardedPendingReason = "激活 pending 失败：${t.message}",
            )
        }
        // If this delete fails, the next cold start finds the same pending and promotes it again.
        runCatching { storage.delete(PENDING_FILE) }
        // sourceFor rechecks compatibility and the directory; if either fails it deletes the
        // active.json just written and returns Bundled, while promoted is still set.
        return Selection(
            source = sourceFor(pending, compatibilityProblem),
            promoted = pending,
        )
    }

    /** 各必需入口文件齐全性；非空消息 = 不完整。 */
    fun validateVersionDir(versionId: String): String? {
        val dir = versionDir(versionId)
        if (!storage.exists(dir)) return "目录不存在"
        // Required names must match the listed entries exactly as strings.
        val files = storage.listFilesRecursively(dir).toSet()
        if (files.isEmpty()) return "目录为空"
        // The first missing name in REQUIRED_FILES order is reported, e.g. a bundle lacking
        // main.js and main.css gives "缺少 main.js".
        for (required in REQUIRED_FILES) {
            if (required !in files) return "缺少 $required"
        }
        return null
    }

    /**
     * 将下载的 zip bundle 写入 `versions/<id>/`，并记录 [record] 为 pending。
     *
     * 解压或必需文件校验失败会清理版本目录再抛异常。不动 active —— 激活由下次冷启动时的
     * [selectAtColdStart] 决定。
     */
    fun installPending(record: VersionRecord, zipBytes: ByteArray) {
        val dir = versionDir(record.versionId)
        try {
            // Clearing first removes leftovers from an earlier attempt with the same id.
            storage.deleteTree(dir)
            storage.unzip(zipBytes, dir)
            val incomplete = validateVersionDir(record.versionId)
            if (incomplete != null) {
                error("downloaded bundle is incomplete: $incomplete")
            }
            // pending.json is written last, so a pending record only appears once its directory
            // has passed validation.
            storage.writeText(PENDING_FILE, record.toJson())
        } catch (t: Throwable) {
            // Cleanup errors are swallowed so that the original exception is the one rethrown.
            runCatching { storage.deleteTree(dir) }
            throw t
        }
    }

    /**
     * 清除已下载状态。
     *
     * 删除 active.json、pending.json（含 .bak）与失败标记，并清空未保留的版本目录。
     */
    fun clearDownloaded(keepVersionId: String? = null) {
        // Each delete is wrapped on its own so that one failure does not stop the others; the
        // backups are named e.g. "active.json.bak".
        runCatching { storage.delete(ACTIVE_FILE) }
        runCatching { storage.delete("$ACTIVE_FILE.bak") }
        runCatching { storage.delete(PENDING_FILE) }
        runCatching { storage.delete("$PENDING_FILE.bak") }
        // 清空失败标记。
        runCatching {
            // Markers are found by prefix in the storage root, ".".
            val markers = storage.listDir(".").filter { it.startsWith(FAILED_MARKER_PREFIX) }
            for (m in markers) storage.delete(m)
        }
        // Without a kept id, the whole versions tree goes; otherwise only directories whose name
        // differs from that id are removed.
        if (keepVersionId == null) {
            runCatching { storage.deleteTree(VERSIONS_DIR) }
        } else {
            pruneVersions(keepVersionIds = listOf(keepVersionId))
        }
    }

    /** 当前激活版本。 */
    fun currentVersion(): VersionRecord? = readActive()

    private fun pruneVersions(keepVersionIds: List<String>) {
        // The whole loop sits in one runCatching, so the first failing listing or delete stops the
        // remaining deletions silently.
        runCatching {
            for (dirName in storage.listDir(VERSIONS_DIR)) {
                if (dirName !in keepVersionIds) {
                    storage.deleteTree(versionDir(dirName))
                }
            }
        }
    }

    /**
     * Either failed check deletes active.json, even when the record came from pending.
     */
    private fun sourceFor(
        record: VersionRecord?,
        compatibilityProblem: (VersionRecord) -> String?,
    ): H5RuntimeSource {
        if (record == null) return H5RuntimeSource.Bundled(bundledEntry)
        if (compatibilityProblem(record) != null) {
            // 悬空防护：不兼容的 active.json 被清理，避免后续冷启动重复判 mismatch。
            runCatching { storage.delete(ACTIVE_FILE) }
            return H5RuntimeSource.Bundled(bundledEntry)
        }
        if (validateVersionDir(record.versionId) != null) {
            // 悬空防护：active 目录缺失/损坏时回退到内置 bundle。
            runCatching { storage.delete(ACTIVE_FILE) }
            return H5RuntimeSource.Bundled(bundledEntry)
        }
        // rootDirectory is the absolute path of the version directory, not of its index.html.
        return H5RuntimeSource.Downloaded(
            versionId = record.versionId,
            displayVersion = record.displayVersion,
            rootDirectory = storage.absolutePathFor(versionDir(record.versionId)),
        )
    }

    companion object {
        /**
         * These names are relative to the storage root; clearDownloaded also removes their ".bak"
         * variants.
         */
        const val ACTIVE_FILE = "active.json"
        const val PENDING_FILE = "pending.json"

        /** 失败版本的标记文件前缀。 */
        const val FAILED_MARKER_PREFIX = "failed-"

        const val VERSIONS_DIR = "versions"

        /** 默认内置 bundle 入口。 */
        const val DEFAULT_BUNDLED_ENTRY = "h5/index.html"

        /** 任意一份 H5 入口都必须出现的文件清单。 */
        val REQUIRED_FILES = listOf("index.html", "main.js", "main.css")
    }
}
