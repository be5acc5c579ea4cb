/*
 * Fixed table of phone regions, each pairing a dial code with the allowed national number lengths.
 */
package com.velsano.app.auth

object AuthCountries {
    /**
     * Assumes mainland China stays first in the list, so reordering the list changes this default.
     */
    val china: AuthCountry
        get() = all.first()

    /**
     * Dial codes repeat (+1 is used for both the US and Canada), so a code alone does not identify
     * a region.
     */
    val all: List<AuthCountry> = listOf(
        AuthCountry("cn", "中国大陆", "+86", 11..11),
        AuthCountry("hk", "中国香港", "+852", 8..8),
        AuthCountry("mo", "中国澳门", "+853", 8..8),
        AuthCountry("tw", "中国台湾", "+886", 9..9),
        AuthCountry("us", "美国", "+1", 10..10),
        AuthCountry("gb", "英国", "+44", 10..10),
        AuthCountry("jp", "日本", "+81", 10..10),
        AuthCountry("kr", "韩国", "+82", 9..10),
        AuthCountry("sg", "新加坡", "+65", 8..8),
        AuthCountry("my", "马来西亚", "+60", 9..10),
        AuthCountry("au", "澳大利亚", "+61", 9..9),
        AuthCountry("ca", "加拿大", "+1", 10..10),
        AuthCountry("de", "德国", "+49", 10..11),
        AuthCountry("fr", "法国", "+33", 9..9),
        AuthCountry("nz", "新西兰", "+64", 9..10),
        AuthCountry("th", "泰国", "+66", 9..9)
    )
}
