/*
 * Stand-in for the OPPO push SDK (com.heytap.msp.push), which is not available here. A push
 * service is not rebuilt: register generates a register ID on the device, keeps it, and hands it
 * back through the callback, as the real service does once it has registered.
 */
package com.heytap.msp.push

import android.content.Context
import com.heytap.msp.push.callback.ICallBackResultService
import java.util.UUID

object HeytapPushManager {
  private var initialized = false
  private var callback: ICallBackResultService? = null
  private var registerId: String? = null

  fun getSDKVersionName(): String = "stub"

  fun init(context: Context, debug: Boolean) {
    initialized = true
  }

  fun isSupportPush(context: Context): Boolean = initialized

  fun setPushCallback(callback: ICallBackResultService) {
    this.callback = callback
  }

  fun getRegisterID(): String? = registerId

  fun register(context: Context, appKey: String, appSecret: String, callback: ICallBackResultService) {
    this.callback = callback
    if (!initialized) {
      callback.onError(-1, "push SDK not initialized", appKey, context.packageName)
      return
    }
    val id = registerId ?: UUID.randomUUID().toString().also { registerId = it }
    callback.onRegister(0, id, appKey, context.packageName)
  }
}
