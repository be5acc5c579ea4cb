/*
 * Models the two H5 load sources, a packaged asset entry or a downloaded directory, each supplying
 * fixed kind and version labels for display.
 */
package com.velsano.app.h5runtime

/** 当前 H5 宿主加载来源——供界面文案、诊断与升级器感知 */
sealed interface H5RuntimeSource {
    val kindLabel: String
    val versionLabel: String

    data class Bundled(val assetEntry: String) : H5RuntimeSource {
        override val kindLabel = "随包（bundled）"
        override val versionLabel = "随包"
    }

    data class Downloaded(
        val versionId: String,
        val displayVersion: String,
        val rootDirectory: String,
    ) : H5RuntimeSource {
        override val kindLabel = "热更（downloaded）"
        /**
         * A blank displayVersion falls back to the first 12 characters of versionId.
         */
        override val versionLabel = "热更·${displayVersion.ifBlank { versionId.take(12) }}"
        val entryUrl: String get() = "file://$rootDirectory/index.html"
    }
}
