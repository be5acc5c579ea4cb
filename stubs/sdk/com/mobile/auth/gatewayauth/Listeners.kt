/* Stand-in listener types of the carrier one-tap sign-in SDK (see PhoneNumberAuthHelper). */
package com.mobile.auth.gatewayauth

import android.content.Context

interface TokenResultListener {
  fun onTokenSuccess(result: String)
  fun onTokenFailed(result: String)
}

interface PreLoginResultListener {
  fun onTokenSuccess(token: String?)
  fun onTokenFailed(token: String?, msg: String?)
}

fun interface AuthUIControlClickListener {
  fun onClick(code: String, context: Context?, jsonString: String?)
}
