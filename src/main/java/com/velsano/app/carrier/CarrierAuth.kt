package com.velsano.app.carrier

import android.app.Activity

/**
 * 运营商一键登录的接口。调用方只需要
 * 1) [isConfigured] 决定 UI 按钮显示/隐藏
 * 2) [prepare] 可选预热
 * 3) [fetchCarrierToken] 拿 token，结果为 [CarrierAuthResult]
 */
interface CarrierAuth {
  /**
   * Must not block; the result decides whether the one-tap button is shown.
   */
  fun isConfigured(): Boolean
  /**
   * Optional warm-up; fetchCarrierToken works without it.
   */
  suspend fun prepare()
  /**
   * Resumes exactly once with a terminal result.
   */
  suspend fun fetchCarrierToken(activity: Activity): CarrierAuthResult
}
