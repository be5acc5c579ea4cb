package com.velsano.app

import android.content.Context
import com.velsano.app.h5runtime.H5RuntimeSource

/**
 * 网址壳应用配置。
 */
object AppConfig {
    /** 固定 H5 入口（assets 内相对路径）。 */
    const val H5_ENTRY_ASSET = "h5/index.html"

    /**
     * 默认本地入口地址（assets 内置）。
     */
    fun h5EntryUrl(context: Context): String = "file:///android_asset/$H5_ENTRY_ASSET"

    /**
     * 按当前生效包版本解析 H5 入口：
     * - 内置包（Bundled）→ `file:///android_asset/` 下的该包入口；
     * - 下载包（Downloaded）→ 该包的入口 URL。
     */
    fun h5EntryUrl(context: Context, source: H5RuntimeSource): String = when (source) {
        is H5RuntimeSource.Bundled -> "file:///android_asset/${source.assetEntry}"
        is H5RuntimeSource.Downloaded -> source.entryUrl
    }

    /**
     * 推送接入开关。
     */
    val PUSH_ENABLED: Boolean = true
}
