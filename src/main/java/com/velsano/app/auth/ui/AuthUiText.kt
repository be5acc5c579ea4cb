/*
 * Builds login-screen texts and strips user input down to digits of a fixed maximum length.
 */
package com.velsano.app.auth.ui

/** 登录页文案。 */
fun welcomePrimaryActionTitle(oneTapAvailable: Boolean): String =
    if (oneTapAvailable) "本机号码一键登录" else "手机号登录"

fun countdownText(seconds: Int): String = "${seconds}s 后重新获取"

fun codeSentText(countryCode: String, maskedPhone: String): String = "验证码已发送至 +$countryCode $maskedPhone"

/** 只保留数字，并截断到 maxLength 位。 */
fun sanitizePhone(raw: String, maxLength: Int = 11): String =
    raw.filter { it.isDigit() }.take(maxLength)

/**
 * Keeps at most six digits, so "12 34-567" becomes "123456".
 */
fun sanitizeCode(raw: String): String = raw.filter { it.isDigit() }.take(6)
