/*
 * Turns deep links on two allowed hosts into in-app routes. isOpenUri checks the host and the
 * /open path, and parseRoute reads the `r` parameter, optionally appending `open=report` or
 * `open=interview`. sanitize accepts only same-site relative paths that match a fixed list or an
 * id pattern, and returns null otherwise.
 */
package com.velsano.app

import android.net.Uri

/**
 * 深度链接（允许域名下的 /open、/open.html、/open/…）中 `r` 参数 → WebView 内路由的解析与校验。
 *
 * 安全：对 `r` 做严格路由白名单 + 结构校验，仅允许站内相对路径，拒绝绝对 URL / 协议相对 / 回绕。
 */
object DeepLinkRouter {
    private val ALLOWED_HOSTS = setOf("jobapp.example", "www.jobapp.example")

    /** 精确匹配的内部路由。 */
    private val EXACT_PATHS = setOf(
        "/resume", "/resume-import", "/preferences", "/interview", "/interview/history",
        "/job-market", "/job-recommend-list", "/job-search", "/job-selector",
        "/favorites", "/settings", "/feedback", "/account", "/agent-chat",
    )

    fun isOpenUri(uri: Uri): Boolean {
        val host = uri.host?.lowercase() ?: return false
        if (host !in ALLOWED_HOSTS) return false
        val path = uri.path?.lowercase() ?: return false
        return path == "/open" || path == "/open.html" || path.startsWith("/open/")
    }

    /**
     * 从 /open 系深度链接提取并校验内部路由；非法返回 null。
     *
     * `open=report` / `open=interview` 在路由本身不带 query 时附加到路由上。
     */
    fun parseRoute(uri: Uri): String? {
        if (!isOpenUri(uri)) return null
        val raw = uri.getQueryParameter("r")?.trim() ?: return null
        // Example: r="/interview/42" with open=report gives "/interview/42?open=report"; if r
        // already contains '?', the open parameter is ignored.
        val route = uri.getQueryParameter("open")
            .let { if ((it == "report" || it == "interview") && !raw.contains("?")) "$raw?open=$it" else raw }
        return sanitize(route)
    }

    /** 仅放行站内相对路径；返回规范化后的路由，非法返回 null。 */
    fun sanitize(raw: String): String? {
        if (raw.length > 512) return null
        // A leading "//" would read as a protocol-relative URL, so only single-slash paths pass.
        if (!raw.startsWith("/") || raw.startsWith("//")) return null
        if (raw.contains('\\') || raw.contains("..") || raw.contains("://") || raw.contains('#')) return null

        // Splits at the first '?', so "/job/a1?x=2" gives path "/job/a1" and query "x=2"; path
        // matching below is case-sensitive, unlike the host check.
        val queryIndex = raw.indexOf('?')
        val path = if (queryIndex >= 0) raw.substring(0, queryIndex) else raw
        val query = if (queryIndex >= 0) raw.substring(queryIndex + 1) else ""

        if (!isAllowedPath(path)) return null
        // query 拒绝过长或嵌入协议的内容。
        if (query.isNotEmpty() && (query.length > 256 || query.contains("://"))) {
            return null
        }
        return if (query.isEmpty()) path else "$path?$query"
    }

    private fun isAllowedPath(path: String): Boolean {
        if (path in EXACT_PATHS) return true
        // /job/:id
        if (isIdRoute(path, "/job")) return true
        // /interview/:id（排除 /interview/history，其已在 EXACT_PATHS）
        val segs = path.split("/").filter { it.isNotEmpty() }
        // "/interview/abc" passes here, "/interview/history" already matched exactly, and
        // "/interview/a/b" fails on the segment count.
        if (segs.size == 2 && segs[0] == "interview" && segs[1] != "history" && isSafeId(segs[1])) {
            return true
        }
        return false
    }

    private fun isIdRoute(path: String, prefix: String): Boolean {
        val segs = path.split("/").filter { it.isNotEmpty() }
        return segs.size == 2 && segs[0] == prefix.removePrefix("/") && isSafeId(segs[1])
    }

    /**
     * isLetterOrDigit accepts any Unicode letter or digit, not only ASCII; single dots pass, but
     * ".." was already rejected in sanitize.
     */
    private fun isSafeId(id: String): Boolean {
        if (id.isEmpty() || id.length > 128) return false
        return id.all { it.isLetterOrDigit() || it == '-' || it == '_' || it == '.' }
    }
}
