/* Stand-in result of the carrier one-tap sign-in SDK (see PhoneNumberAuthHelper), read from its JSON. */
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet(val code: String?, val msg: String?, val token: String?) {
  companion object {
    fun fromJson(json: String): TokenRet {
      val obj = JSONObject(json)
      return TokenRet(obj.optString("code").ifEmpty { null }, obj.optString("msg"), obj.optString("token").ifEmpty { null })
    }
  }
}
