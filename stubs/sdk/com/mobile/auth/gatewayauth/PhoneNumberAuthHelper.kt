/*
 * Stand-in for the carrier one-tap sign-in SDK (com.mobile.auth.gatewayauth), which is not
 * available here. A sign-in service is not rebuilt: this helper answers as a device with no
 * carrier sign-in available (code 600025), so the login screen falls back to SMS.
 */
package com.mobile.auth.gatewayauth

import android.content.Context
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener) {

  fun setAuthSDKInfo(secret: String) {}

  fun setAuthPageUseDayLight(dayLight: Boolean) {}

  fun setAuthUIConfig(config: AuthUIConfig) {}

  fun setUIClickListener(listener: AuthUIControlClickListener) {}

  fun setAuthListener(listener: TokenResultListener) {
    this.listener = listener
  }

  fun checkEnvAvailable(type: Int) {
    listener.onTokenFailed(unavailable())
  }

  fun accelerateLoginPage(timeout: Int, listener: PreLoginResultListener) {
    listener.onTokenFailed(null, "no carrier sign-in on this device")
  }

  fun getLoginToken(context: Context, timeout: Int) {
    listener.onTokenFailed(unavailable())
  }

  fun quitLoginPage() {}

  private fun unavailable(): String =
    JSONObject().put("code", "600025").put("msg", "no carrier sign-in on this device").toString()

  companion object {
    private var instance: PhoneNumberAuthHelper? = null

    fun getInstance(context: Context, listener: TokenResultListener): PhoneNumberAuthHelper =
      instance?.also { it.listener = listener } ?: PhoneNumberAuthHelper(listener).also { instance = it }
  }
}
