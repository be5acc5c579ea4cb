/*
 * Returns a per-install random UUID, created on the first call and kept in private shared
 * preferences; later calls read it back.
 */
package com.velsano.app

import android.content.Context
import android.util.Log
import java.util.UUID

/** 设备安装标识：首次读取时生成并持久化。 */
internal object DeviceIdentifier {
    private const val PREFS = "zhiya_device"
    private const val KEY_ANONYMOUS_ID = "anonymous_id"

    /** 首次读取时生成并持久化；同进程并发首次读取只生成一份。 */
    @Synchronized
    fun anonymousId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored value returns early; @Synchronized keeps concurrent first calls in one process
        // from generating twice.
        prefs.getString(KEY_ANONYMOUS_ID, null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        // commit 同步写入；写入未确认时留一条日志标记。
        if (!prefs.edit().putString(KEY_ANONYMOUS_ID, generated).commit()) {
            Log.w("DeviceIdentifier", "安装标识写入未确认")
        }
        return generated
    }
}
