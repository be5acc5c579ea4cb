/*
 * Holds the fixed hot-update settings and a blocking HTTP fetcher for the updater. The manifest
 * URL is an optional base override, plus the API prefix, plus the channel path. isEnabled allows
 * checks only when both the base and the signing public key are usable.
 */
package com.velsano.app.h5runtime

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

object H5RuntimeConfig {
    // 应用内热更使用的 API 前缀。
    private const val API_PATH = "/api/h5-runtime"

    // 渠道用于区分 staging、production 等热更包范围；构建档位固定为 release。
    val CHANNEL: String = when ("release") {
        "sandbox" -> "staging"
        "release" -> "production"
        else -> "debug"
    }

    // 平台固定为 android。
    const val PLATFORM = "android"

    // H5 包与 native bridge 之间的桥协议版本。
    const val BRIDGE_CONTRACT_VERSION = 1

    // 签名 keyId 用来选择公钥。
    const val SIGNING_KEY_ID = "h5-release-2026-01"

    // 内置的公钥集合，用于验证 manifest 签名。
    private val PUBLIC_KEYS: Map<String, String> = mapOf(
        SIGNING_KEY_ID to "IB5khaEEiLxFTWpXyIqBN2SRCCH6sUeMuMZvTWLyLtc",
    )

    /**
     * A null override falls back to the built-in host, so only a blank override string disables
     * checks on the URL side.
     */
    fun isEnabled(baseUrlOverride: String? = null): Boolean =
        (baseUrlOverride ?: "https://api.h5host.example").trim().isNotEmpty()
            && publicKeyFor(SIGNING_KEY_ID) != null

    /**
     * Gives null for an unknown keyId, a blank value, or a value that fails Base64Url decoding,
     * and callers cannot tell these cases apart.
     */
    fun publicKeyFor(keyId: String): ByteArray? =
        PUBLIC_KEYS[keyId]?.takeIf { it.isNotBlank() }?.let { value ->
            runCatching { Base64Url.decode(value) }.getOrNull()
        }

    /**
     * Trailing slashes are removed before the prefix test, so a base ending in "/api/h5-runtime/"
     * keeps its path and the prefix is not appended twice.
     */
    fun baseUrl(override: String?): String {
        val value = (override ?: "https://api.h5host.example").trimEnd('/')
        return if (value.endsWith(API_PATH)) value else "$value$API_PATH"
    }

    fun manifestUrl(override: String? = null): String =
        "${baseUrl(override)}/channels/$CHANNEL/manifest-v1.json"

    class UrlFetcher(
        private val timeoutMs: Int = 10_000,
    ) : H5RuntimeUpdater.HttpFetcher {
        override fun getText(url: String): String = String(readAll(open(url)), Charsets.UTF_8)

        override fun getBytes(url: String): ByteArray = readAll(open(url))

        private fun readAll(connection: HttpURLConnection): ByteArray {
            // contentLengthLong is -1 when the length is unknown, and then a 64 KiB starting
            // capacity is used.
            val declaredSize = connection.contentLengthLong
            val output = ByteArrayOutputStream(
                if (declaredSize > 0) declaredSize.toInt() else 65536,
            )
            connection.inputStream.use { input ->
                val buffer = ByteArray(16 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    output.write(buffer, 0, read)
                    // The limit is checked after each chunk, so the read stops with
                    // IllegalArgumentException as soon as the total passes 32 MiB.
                    require(output.size() <= 32 * 1024 * 1024) { "response too large" }
                }
            }
            return output.toByteArray()
        }

        private fun open(url: String): HttpURLConnection =
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                requestMethod = "GET"
                instanceFollowRedirects = true
            }.also { connection ->
                val code = connection.responseCode
                // A refused answer frees its connection before the failure is thrown.
                if (code !in 200..299) connection.disconnect()
                require(code in 200..299) { "HTTP $code for $url" }
            }
    }
}
