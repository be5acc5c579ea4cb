/*
 * Stand-in for the app's backend, which is not available here: a small JDK HTTP server on
 * localhost that keeps its state in memory. It serves sign-in by SMS code (the code is printed to
 * the console), token refresh and logout, push-token registration, the agent notification inbox
 * (seeded, then changed by consume and dismiss-all) and a signed H5 runtime manifest with its
 * bundle (a zip of the app's own assets/h5 page). Run: StubBackend.main(arrayOf("8787")).
 */
package com.velsano.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velsano.app.auth.AuthCountries
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(port: Int = 0, private val h5Dir: File = File("src/main/assets/h5")) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val baseURL: String get() = "http://127.0.0.1:$port"

    val smsCodes = ConcurrentHashMap<String, String>()
    /** Accounts that sign in with a password instead of an SMS code (phone → password). */
    val reviewPasswords = ConcurrentHashMap<String, String>()
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()
    val pushTokens = ConcurrentHashMap<String, JSONObject>()
    val notifications: MutableList<JSONObject> = java.util.Collections.synchronizedList(mutableListOf(
        note(1, "📋", "简历投递进度更新"),
        note(2, "🎤", "模拟面试报告已生成"),
        note(3, "💼", "有新的职位匹配"),
    ))

    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /** Raw 32-byte Ed25519 public key, the last bytes of the X.509 encoding. */
    val publicKey: ByteArray = keyPair.public.encoded.takeLast(32).toByteArray()

    init {
        server.createContext("/") { exchange ->
            try {
                route(exchange)
            } catch (e: Exception) {
                send(exchange, 500, JSONObject().put("code", "server_error").put("message", e.toString()))
            }
        }
    }

    fun start(): StubBackend = apply { server.start() }

    fun stop() = server.stop(0)

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.readBytes().decodeToString().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        when {
            path == "/api/app/signin/sms/send" -> {
                val phone = body.optString("phone")
                if (!validPhone(body.optString("country_code"), phone)) return error(exchange, 400, "PHONE_INVALID", "手机号格式不正确")
                val code = (100000..999999).random().toString()
                smsCodes[phone] = code
                println("[stub] SMS code for $phone: $code")
                send(exchange, 200, JSONObject().put("sent", true))
            }
            path == "/api/app/signin/sms/verify" -> {
                val phone = body.optString("phone")
                if (smsCodes[phone] == null || smsCodes[phone] != body.optString("code")) {
                    return error(exchange, 400, "SMS_CODE_INVALID", "验证码错误")
                }
                smsCodes.remove(phone)
                send(exchange, 200, signIn("u-$phone", phone))
            }
            path == "/api/app/signin/phone/challenge" -> {
                val phone = body.optString("phone")
                if (phone.isBlank()) return error(exchange, 400, "PHONE_INVALID", "手机号格式不正确")
                send(exchange, 200, JSONObject().put("verification_method", if (reviewPasswords.containsKey(phone)) "review_password" else "sms_code"))
            }
            path == "/api/app/signin/phone/verify" -> {
                val phone = body.optString("phone")
                val expected = reviewPasswords[phone] ?: smsCodes[phone]
                if (expected == null || expected != body.optString("credential")) {
                    return error(exchange, 400, "PHONE_CREDENTIAL_INVALID", "验证码或密码错误")
                }
                smsCodes.remove(phone)
                send(exchange, 200, signIn("u-$phone", phone))
            }
            path == "/api/app/signin/carrier" -> error(exchange, 400, "carrier_unavailable", "一键登录暂不可用")
            path == "/api/app/auth/refresh" -> {
                val user = refreshTokens.remove(body.optString("refresh_token"))
                    ?: return error(exchange, 401, "invalid_refresh_token", "登录已过期")
                val tokens = issue(user)
                send(exchange, 200, JSONObject().put("access_token", tokens.first).put("refresh_token", tokens.second))
            }
            path == "/api/app/auth/logout" -> {
                refreshTokens.remove(body.optString("refresh_token"))
                bearer(exchange)?.let { accessTokens.remove(it) }
                // This installation's push devices go with the session.
                pushTokens.keys.removeIf { it.substringBeforeLast('/') == body.optString("installation_id") }
                send(exchange, 200, JSONObject().put("logged_out", true))
            }
            path.startsWith("/api/h5-runtime/") -> h5(exchange, path)
            else -> {
                val user = bearer(exchange)?.let { accessTokens[it] }
                    ?: return error(exchange, 401, "unauthorized", "未登录")
                authorized(exchange, path, body, user)
            }
        }
    }

    private fun authorized(exchange: HttpExchange, path: String, body: JSONObject, user: String) {
        val consume = Regex("^/api/app/agent/notifications/(\\d+)/consume$").find(path)
        when {
            path == "/api/app/devices/push-token" -> {
                pushTokens[body.optString("installation_id") + "/" + body.optString("provider")] = body.put("user", user)
                send(exchange, 200, JSONObject().put("registered", true))
            }
            path == "/api/app/devices/push-token/unregister" -> {
                val removed = pushTokens.remove(body.optString("installation_id") + "/" + body.optString("provider"))
                send(exchange, 200, JSONObject().put("unregistered", true).put("deactivated", if (removed == null) 0 else 1))
            }
            path == "/api/app/agent/notifications" ->
                send(exchange, 200, JSONObject().put("notifications", JSONArray(synchronized(notifications) { notifications.toList() })))
            path == "/api/app/agent/notifications/dismiss-all" -> {
                notifications.clear()
                send(exchange, 200, JSONObject().put("dismissed", true))
            }
            consume != null -> {
                val id = consume.groupValues[1].toLong()
                val item = synchronized(notifications) { notifications.firstOrNull { it.getLong("id") == id }?.also { notifications.remove(it) } }
                    ?: return error(exchange, 409, "already_consumed", "通知已处理")
                send(exchange, 200, JSONObject().put("message", JSONObject().put("role", "assistant").put("content", item.getString("title"))))
            }
            else -> error(exchange, 404, "not_found", "未知接口")
        }
    }

    /** Manifest and bundle of the H5 runtime: a zip of the app's page, signed with the server's key. */
    private fun h5(exchange: HttpExchange, path: String) {
        val bundle = bundle()
        if (path.endsWith("/bundle.zip")) {
            exchange.sendResponseHeaders(200, bundle.size.toLong())
            exchange.responseBody.use { it.write(bundle) }
            return
        }
        val payload = JSONObject()
            .put("versionId", sha256(bundle))
            .put("displayVersion", "stub-1")
            .put("channel", "production")
            .put("publishedAt", "2026-12-25T00:00:00Z")
            .put("bundle", JSONObject().put("url", "$baseURL/api/h5-runtime/bundle.zip").put("sha256", sha256(bundle)).put("size", bundle.size))
            .put("compatibility", JSONObject().put("minimumAppBuild", 1).put("maximumAppBuildExclusive", 2147483647).put("minBridgeContractVersion", 1).put("platforms", JSONArray().put("android")))
        val payloadText = payload.toString()
        val signer = Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(payloadText.toByteArray()) }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        send(exchange, 200, JSONObject()
            .put("schemaVersion", 1)
            .put("payload", encoder.encodeToString(payloadText.toByteArray()))
            .put("keyId", "h5-release-2026-01")
            .put("signature", encoder.encodeToString(signer.sign())))
    }

    private fun bundle(): ByteArray = ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            h5Dir.listFiles().orEmpty().filter { it.isFile }.sortedBy { it.name }.forEach { file ->
                zip.putNextEntry(ZipEntry(file.name).apply { time = 0 })
                zip.write(file.readBytes())
                zip.closeEntry()
            }
        }
    }.toByteArray()

    /** A number valid under the rule of a region with the given dial code. */
    private fun validPhone(countryCode: String, phone: String): Boolean =
        AuthCountries.all.any { it.code == countryCode && it.isValid(phone) }

    private fun signIn(user: String, phone: String): JSONObject {
        val tokens = issue(user)
        return JSONObject()
            .put("tokens", JSONObject().put("access_token", tokens.first).put("refresh_token", tokens.second))
            .put("user", JSONObject().put("id", user).put("phone_masked", phone.take(3) + "****" + phone.takeLast(4)).put("nickname", ""))
    }

    private fun issue(user: String): Pair<String, String> {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = user
        refreshTokens[refresh] = user
        return access to refresh
    }

    /** Signs a user in without SMS, as a returning device with a stored session would be. */
    fun sessionFor(user: String): Pair<String, String> = issue(user)

    fun expire(accessToken: String) { accessTokens.remove(accessToken) }

    private fun bearer(exchange: HttpExchange): String? =
        exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")

    private fun error(exchange: HttpExchange, status: Int, code: String, message: String) =
        send(exchange, status, JSONObject().put("code", code).put("message", message))

    private fun send(exchange: HttpExchange, status: Int, json: JSONObject) {
        val bytes = json.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        private fun note(id: Long, icon: String, title: String) =
            JSONObject().put("id", id).put("icon", icon).put("title", title).put("created_at", "2026-12-25T09:00:00+08:00")

        private fun sha256(bytes: ByteArray) = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = StubBackend(args.firstOrNull()?.toInt() ?: 8787).start()
            backend.reviewPasswords["19900000000"] = UUID.randomUUID().toString().take(8).also { println("[stub] password of 19900000000: $it") }
            println("[stub] backend on ${backend.baseURL}")
        }
    }
}
