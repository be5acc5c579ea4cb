/* Stand-in page style of the carrier one-tap sign-in SDK (see PhoneNumberAuthHelper); it only keeps the values. */
package com.mobile.auth.gatewayauth

/**
 * Unlike the SDK's own page style, which offers a getter for each setting, this stub keeps every
 * setting in one read-only map, keyed by its short name, with privacy colors stored as a pair.
 */
class AuthUIConfig private constructor(val values: Map<String, Any>) {

  class Builder {
    private val values = mutableMapOf<String, Any>()

    private fun set(key: String, value: Any) = apply { values[key] = value }

    fun setPageBackgroundPath(path: String) = set("pageBackground", path)
    fun setNavColor(color: Int) = set("navColor", color)
    fun setNavText(text: String) = set("navText", text)
    fun setNavTextColor(color: Int) = set("navTextColor", color)
    fun setNavTextSizeDp(size: Int) = set("navTextSize", size)
    fun setStatusBarColor(color: Int) = set("statusBarColor", color)
    fun setLightColor(light: Boolean) = set("lightColor", light)
    fun setLogoImgPath(path: String) = set("logo", path)
    fun setLogoWidth(width: Int) = set("logoWidth", width)
    fun setLogoHeight(height: Int) = set("logoHeight", height)
    fun setNumberColor(color: Int) = set("numberColor", color)
    fun setNumberSizeDp(size: Int) = set("numberSize", size)
    fun setSloganTextColor(color: Int) = set("sloganColor", color)
    fun setSloganTextSizeDp(size: Int) = set("sloganSize", size)
    fun setLogBtnText(text: String) = set("loginText", text)
    fun setLogBtnTextColor(color: Int) = set("loginTextColor", color)
    fun setLogBtnTextSizeDp(size: Int) = set("loginTextSize", size)
    fun setLogBtnHeight(height: Int) = set("loginHeight", height)
    fun setLogBtnMarginLeftAndRight(margin: Int) = set("loginMargin", margin)
    fun setLogBtnBackgroundPath(path: String) = set("loginBackground", path)
    fun setSwitchAccText(text: String) = set("switchText", text)
    fun setSwitchAccTextColor(color: Int) = set("switchTextColor", color)
    fun setSwitchAccTextSizeDp(size: Int) = set("switchTextSize", size)
    fun setPrivacyBefore(text: String) = set("privacyBefore", text)
    fun setPrivacyTextSizeDp(size: Int) = set("privacyTextSize", size)
    fun setAppPrivacyColor(base: Int, link: Int) = set("privacyColor", base to link)
    fun create() = AuthUIConfig(values.toMap())
  }
}
