/* Stand-in callback of the OPPO push SDK (see HeytapPushManager). */
package com.heytap.msp.push.callback

/**
 * Receives push registration, status, error and push-time results.
 */
interface ICallBackResultService {
  fun onRegister(code: Int, registerId: String?, appId: String?, packageName: String?)
  fun onUnRegister(code: Int, appId: String?, packageName: String?)
  fun onGetPushStatus(code: Int, status: Int)
  fun onGetNotificationStatus(code: Int, status: Int)
  fun onError(code: Int, errorMsg: String?, appId: String?, packageName: String?)
  fun onSetPushTime(code: Int, time: String?)
}
