/*
 * Checks a signed hot-update manifest envelope, turns its payload into a typed Payload, and
 * decides whether the running client meets the payload's compatibility rules. verify validates the
 * envelope fields and gets the public key from the caller-supplied lookup. It checks the Ed25519
 * signature over the raw payload bytes, and only then parses the payload JSON. Compatibility
 * parsing is delegated to parseCompatibility, which throws InvalidCompatibility for bad structure;
 * verify turns that into Rejected. The checked gate is copied into Payload, so the compatibility
 * checks read those fields, and compatibilityGateFromJson re-runs the same parser on stored JSON.
 */
package com.velsano.app.h5runtime

import org.json.JSONArray
import org.json.JSONObject

/**
 * H5 hot-update manifest envelope.
 *
 * Wire format (signed envelope, schemaVersion = 1):
 * ```json
 * {
 *   "schemaVersion": 1,
 *   "keyId": "<keyId>",
 *   "payload": "<base64url(JSON payload)>",
 *   "signature": "<base64url(Ed25519.sign(payload, privateKey))>"
 * }
 * ```
 *
 * Payload JSON (when signed):
 * ```json
 * {
 *   "channel": "production",
 *   "versionId": "<64-hex>",
 *   "displayVersion": "1.4.7",
 *   "bundle": { "url": "https://...", "size": 12345, "sha256": "<64-hex>" },
 *   "compatibility": {
 *     "minimumAppBuild": 47,
 *     "maximumAppBuildExclusive": 2147483647,
 *     "minBridgeContractVersion": 1,
 *     "platforms": ["android"],
 *     "appBuild": { "android": { "min": 47, "maxExclusive": 2147483647 } }
 *   },
 *   "publishedAt": "<ISO 8601>"
 * }
 * ```
 *
 * 只有签名校验通过，[verify] 才会返回 [Result.Ok]。
 */
object H5Manifest {

    /** 当前 App 支持的 manifest schema 版本。 */
    const val SCHEMA_VERSION = 1

    /** keyId：小写字母或数字开头，最长 64 个字符。 */
    private val KEY_ID_PATTERN = Regex("^[a-z0-9][a-z0-9-]{0,63}$")

    /** versionId 是 64 位小写十六进制。 */
    private val VERSION_ID_PATTERN = Regex("^[0-9a-f]{64}$")

    /** sha256 同样。 */
    private val SHA256_PATTERN = Regex("^[0-9a-f]{64}$")

    /**
     * 整数字段上界：JS Number.MAX_SAFE_INTEGER = 9_007_199_254_740_991（2^53 - 1），
     * 超出这个值的 JSON number 会丢精度。
     */
    const val MAX_SAFE_INTEGER: Long = 9_007_199_254_740_991L

    /**
     * Built only by verify, after the signature and field checks. The compatibility fields mirror
     * the gate returned by parseCompatibility, and a null optional field means that check is
     * skipped.
     */
    data class Payload(
        val channel: String,
        val versionId: String,
        val displayVersion: String,
        val bundleUrl: String,
        val bundleSize: Long,
        val bundleSha256: String,
        val minimumAppBuild: Long,
        val maximumAppBuildExclusive: Long,
        val minBridgeContractVersion: Long?,
        val platforms: List<String>?,
        val appBuild: Map<String, BuildRange>?,
        val publishedAt: String,
    )

    /**
     * Half-open build window [min, maxExclusive). A null bound leaves that side open.
     * parseCompatibility requires at least one bound and, when both are given, min < maxExclusive.
     */
    data class BuildRange(val min: Long?, val maxExclusive: Long?)

    /** manifest 的兼容性门控。 */
    data class CompatibilityGate(
        val minimumAppBuild: Long,
        val maximumAppBuildExclusive: Long,
        val minBridgeContractVersion: Long?,
        val platforms: List<String>?,
        val appBuild: Map<String, BuildRange>?,
    )

    /** parseCompatibility 拒绝非法结构时抛出的内部异常。 */
    private class InvalidCompatibility(message: String) : Exception(message)

    /** [verify] 的结果。 */
    sealed interface Result {
        data class Ok(val payload: Payload) : Result
        /**
         * The reason names the first failing check, because verify returns as soon as one check
         * fails.
         */
        data class Rejected(val reason: String) : Result
    }

    /**
     * 校验 manifest 信封 + payload。
     *
     * @param rawManifest manifest 信封 JSON 字符串
     * @param publicKeyFor 由 keyId 返回 Ed25519 公钥；返回 null 表示未知 keyId（拒绝）
     */
    fun verify(
        rawManifest: String,
        publicKeyFor: (String) -> ByteArray?,
    ): Result {
        // Any parse exception becomes a rejection instead of propagating, so a top-level array or
        // plain text ends here.
        val envelope = runCatching { JSONObject(rawManifest) }.getOrNull()
            ?: return Result.Rejected("manifest is not valid JSON")

        // A missing schemaVersion reads as -1, which fails the equality check just like an
        // unsupported number.
        val schemaVersion = envelope.optInt("schemaVersion", -1)
        if (schemaVersion != SCHEMA_VERSION) {
            return Result.Rejected("unsupported schemaVersion: $schemaVersion")
        }

        // The pattern runs before publicKeyFor is called, so the key lookup only sees lowercase
        // letters, digits and hyphens, at most 64 characters.
        val keyId = envelope.optString("keyId", "")
        if (!KEY_ID_PATTERN.matches(keyId)) {
            return Result.Rejected("invalid keyId")
        }

        // Missing fields default to an empty string, which the next check rejects.
        val payloadB64 = envelope.optString("payload", "")
        val signatureB64 = envelope.optString("signature", "")
        if (payloadB64.isEmpty() || signatureB64.isEmpty()) {
            return Result.Rejected("manifest envelope missing payload/signature")
        }

        // Any exception thrown while decoding becomes a rejection, for the payload and the
        // signature alike.
        val payloadBytes = runCatching { Base64Url.decode(payloadB64) }.getOrNull()
            ?: return Result.Rejected("payload is not valid base64url")
        val signatureBytes = runCatching { Base64Url.decode(signatureB64) }.getOrNull()
            ?: return Result.Rejected("signature is not valid base64url")

        // The lookup happens only after both parts decode. A null result means the keyId is
        // unknown.
        val publicKey = publicKeyFor(keyId) ?: return Result.Rejected("unknown keyId: $keyId")
        // The signature covers the decoded payload bytes exactly as sent. The payload JSON is
        // parsed only after this check, so no unsigned content is ever interpreted.
        if (!H5Ed25519.verify(payloadBytes, signatureBytes, publicKey)) {
            return Result.Rejected("signature verification failed")
        }

        val payloadJson = runCatching { JSONObject(String(payloadBytes, Charsets.UTF_8)) }
            .getOrNull()
            ?: return Result.Rejected("payload is not valid JSON")

        // A bundle or compatibility value that is present but not a JSON object makes
        // optJSONObject return null, so it is rejected the same way as a missing one.
        val bundle = payloadJson.optJSONObject("bundle")
            ?: return Result.Rejected("payload missing bundle")
        val compatibility = payloadJson.optJSONObject("compatibility")
            ?: return Result.Rejected("payload missing compatibility")

        // compatibility 字段统一由 parseCompatibility 解析。
        val gate = try {
            // Only InvalidCompatibility is caught. Its message goes into the reason, for example
            // "invalid compatibility: platforms 不能为空".
            parseCompatibility(compatibility)
        } catch (e: InvalidCompatibility) {
            // 整数字段必须是 JSON 整数且在允许范围内；字符串 / 浮点 / 越界一律拒绝。
            return Result.Rejected("invalid compatibility: ${e.message}")
        }

        // The value must be exactly 64 lowercase hex characters. Uppercase hex, or the empty
        // default for a missing field, is rejected.
        val versionId = payloadJson.optString("versionId", "")
        if (!VERSION_ID_PATTERN.matches(versionId)) {
            return Result.Rejected("invalid versionId")
        }

        // Payload is built before the bundle checks, so those checks see the defaults: a missing
        // url gives "", a missing size gives -1 and a missing sha256 gives "", and each of these
        // fails below.
        val payload = Payload(
            channel = payloadJson.optString("channel", ""),
            versionId = versionId,
            displayVersion = payloadJson.optString("displayVersion", ""),
            bundleUrl = bundle.optString("url", ""),
            bundleSize = bundle.optLong("size", -1L),
            bundleSha256 = bundle.optString("sha256", ""),
            // 直接取自 parseCompatibility 校验完毕的 gate，不在本函数再解析一遍。
            minimumAppBuild = gate.minimumAppBuild,
            maximumAppBuildExclusive = gate.maximumAppBuildExclusive,
            minBridgeContractVersion = gate.minBridgeContractVersion,
            platforms = gate.platforms,
            appBuild = gate.appBuild,
            // publishedAt 不在 compatibility 命名空间内，原样透传。
            publishedAt = payloadJson.optString("publishedAt", ""),
        )

        if (!payload.bundleUrl.startsWith("https://") &&
            !payload.bundleUrl.startsWith("http://")
        ) {
            return Result.Rejected("bundle url must be http(s)")
        }
        // The -1 default for a missing or non-numeric size is caught here, as is an explicit 0.
        if (payload.bundleSize <= 0L) {
            return Result.Rejected("invalid bundle size")
        }
        // The digest must have the same 64-lowercase-hex shape as versionId.
        if (!SHA256_PATTERN.matches(payload.bundleSha256)) {
            return Result.Rejected("invalid bundle sha256")
        }

        return Result.Ok(payload)
    }

    /**
     * 解析并校验 compatibility 对象。
     *
     * - minimumAppBuild / maximumAppBuildExclusive 必填。
     * - minBridgeContractVersion / platforms / appBuild 缺失时为 null（不做该项门控）。
     * - 字段存在但类型或结构不对 → 抛 [InvalidCompatibility]。
     *
     * 所有整数都经 [requireSafeInt] 校验（必须 JSON 整数 + ≤ MAX_SAFE_INTEGER）。
     */
    private fun parseCompatibility(compatibility: JSONObject): CompatibilityGate {
        // Both legacy bounds are required: for a missing key, opt returns null and requireSafeInt
        // throws. incompatibilityReason uses these bounds only when appBuild has no entry for the
        // platform.
        val legacyMin = requireSafeInt(compatibility, "minimumAppBuild", min = 0L)
        val legacyMaxExclusive = requireSafeInt(compatibility, "maximumAppBuildExclusive", min = 0L)
        // has() is true for an explicit JSON null. requireSafeInt then sees a non-integer and
        // throws, so null counts as malformed, not as absent.
        val bridgeVer = if (compatibility.has("minBridgeContractVersion")) {
            // 显式存在时必须 >= 1。
            requireSafeInt(compatibility, "minBridgeContractVersion", min = 1L)
        } else {
            null
        }

        // An explicit null or a non-array value makes optJSONArray return null, which ends up in
        // the "must be an array" rejection.
        val platforms = if (compatibility.has("platforms")) {
            val arr = compatibility.optJSONArray("platforms")
                ?: throw InvalidCompatibility("platforms 必须是数组")
            // An empty allow-list would make incompatibilityReason reject every platform.
            if (arr.length() == 0) {
                throw InvalidCompatibility("platforms 不能为空")
            }
            // Items are kept in array order, and duplicates are not removed.
            buildList<String> {
                for (i in 0 until arr.length()) {
                    val item = arr.opt(i)
                    // 非字符串或空白项直接拒绝，不静默跳过。
                    if (item !is String || item.isBlank()) {
                        throw InvalidCompatibility("platforms[$i] 必须是非空字符串")
                    }
                    add(item)
                }
            }
        } else {
            null
        }

        // Keys are platform names. incompatibilityReason looks them up by exact string match
        // against its platform argument.
        val appBuild = if (compatibility.has("appBuild")) {
            val obj = compatibility.optJSONObject("appBuild")
                ?: throw InvalidCompatibility("appBuild 必须是对象")
            if (obj.length() == 0) {
                throw InvalidCompatibility("appBuild 不能为空")
            }
            buildMap<String, BuildRange> {
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key.isBlank()) {
                        throw InvalidCompatibility("appBuild 平台名不能为空")
                    }
                    // An explicit null entry, or an entry that is not an object, makes
                    // optJSONObject return null and is rejected.
                    val r = obj.optJSONObject(key)
                        ?: throw InvalidCompatibility("appBuild.$key 必须是对象")
                    // Each bound is optional, but if present it must be a non-negative safe
                    // integer. The label puts the full path into the message, for example
                    // "appBuild.android.min 超出范围".
                    val rangeMin = if (r.has("min")) requireSafeInt(r, "min", min = 0L, label = "appBuild.$key.min") else null
                    val rangeMax = if (r.has("maxExclusive")) requireSafeInt(r, "maxExclusive", min = 0L, label = "appBuild.$key.maxExclusive") else null
                    // 要求 min 与 maxExclusive 至少给一个，且 min 要小于 maxExclusive。
                    if (rangeMin == null && rangeMax == null) {
                        throw InvalidCompatibility("appBuild.$key 至少要给一个边界")
                    }
                    // With min 47 and maxExclusive 47 the window [47, 47) admits no build, so it
                    // is rejected.
                    if (rangeMin != null && rangeMax != null && rangeMin >= rangeMax) {
                        throw InvalidCompatibility("appBuild.$key 要求 min < maxExclusive")
                    }
                    this[key] = BuildRange(min = rangeMin, maxExclusive = rangeMax)
                }
            }
        } else {
            null
        }

        // This gate is the only source of Payload's compatibility fields.
        return CompatibilityGate(
            minimumAppBuild = legacyMin,
            maximumAppBuildExclusive = legacyMaxExclusive,
            minBridgeContractVersion = bridgeVer,
            platforms = platforms,
            appBuild = appBuild,
        )
    }

    /**
     * 要求 [obj] 的 [key] 是 JSON 整数（Int / Long）且 [min] ≤ 值 ≤ [MAX_SAFE_INTEGER]，
     * 否则抛 [InvalidCompatibility]；[label] 用于错误信息。
     */
    private fun requireSafeInt(obj: JSONObject, key: String, min: Long, label: String = key): Long {
        // org.json keeps integral literals that fit as Int or Long. Fractions such as 47.0, quoted
        // strings such as "47", booleans, and numbers too large for a Long do not arrive as Int or
        // Long, so they fall to the else branch.
        val raw = obj.opt(key)
        val v = when (raw) {
            is Int -> raw.toLong()
            is Long -> raw
            else -> throw InvalidCompatibility("$label 必须是整数（实际 ${raw?.javaClass?.name ?: "null"}）")
        }
        // Example with min = 1: the value 0 throws, 2^53 (9_007_199_254_740_992) throws, and
        // MAX_SAFE_INTEGER itself passes.
        if (v < min || v > MAX_SAFE_INTEGER) {
            throw InvalidCompatibility("$label 超出范围")
        }
        return v
    }

    /**
     * 判断当前客户端是否满足 manifest 的兼容性声明。order of checks：platform > contract > appBuild。
     * - platform 不在白名单 → 拒绝
     * - bridgeContractVersion 不满足 → 拒绝
     * - appBuild 矩阵按 platform 选区间（无匹配区间回退到宽 [min, maxExclusive)）
     */
    fun isCompatible(
        payload: Payload,
        appBuild: Long,
        platform: String = H5RuntimeConfig.PLATFORM,
        bridgeContractVersion: Long = H5RuntimeConfig.BRIDGE_CONTRACT_VERSION.toLong(),
    ): Boolean {
        // The defaults check the client as Android with bridge contract 1 when the caller omits
        // those arguments.
        return incompatibilityReason(payload, appBuild, platform, bridgeContractVersion) == null
    }

    /** Extract the compatibility gate from a signed payload (single truth, no re-parsing). */
    fun compatibilityGateOf(payload: Payload): CompatibilityGate = CompatibilityGate(
        minimumAppBuild = payload.minimumAppBuild,
        maximumAppBuildExclusive = payload.maximumAppBuildExclusive,
        minBridgeContractVersion = payload.minBridgeContractVersion,
        platforms = payload.platforms,
        appBuild = payload.appBuild,
    )

    /** 把已校验的 compatibility gate 原样写成 manifest compatibility JSON（round-trip 安全）。 */
    fun compatibilityGateToJson(gate: CompatibilityGate): JSONObject = JSONObject().apply {
        // The two required bounds are always written, so the output passes parseCompatibility's
        // required-field check.
        put("minimumAppBuild", gate.minimumAppBuild)
        put("maximumAppBuildExclusive", gate.maximumAppBuildExclusive)
        // Optional fields are written only when non-null. Absent stays absent on re-parse, because
        // a JSON null would be rejected by requireSafeInt or by the optJSONArray/optJSONObject
        // checks.
        gate.minBridgeContractVersion?.let { put("minBridgeContractVersion", it) }
        // The list order is kept in the array.
        gate.platforms?.let { put("platforms", JSONArray(it)) }
        gate.appBuild?.let { build ->
            put("appBuild", JSONObject().apply {
                build.forEach { (platform, range) ->
                    put(platform, JSONObject().apply {
                        // Only non-null bounds are written. parseCompatibility never produces a
                        // BuildRange without at least one bound, so the entry is never empty.
                        range.min?.let { put("min", it) }
                        range.maxExclusive?.let { put("maxExclusive", it) }
                    })
                }
            })
        }
    }

    /**
     * 从 compatibility JSON 重新解析并校验 compatibility gate。校验失败/缺失返回 null。
     */
    fun compatibilityGateFromJson(raw: JSONObject?): CompatibilityGate? =
        raw?.let { runCatching { parseCompatibility(it) }.getOrNull() }

    /**
     * 返回不兼容的具体原因（用于审计 / 用户提示）。null = 兼容。
     */
    fun incompatibilityReason(
        payload: Payload,
        appBuild: Long,
        platform: String = H5RuntimeConfig.PLATFORM,
        bridgeContractVersion: Long = H5RuntimeConfig.BRIDGE_CONTRACT_VERSION.toLong(),
    ): String? = incompatibilityReason(
        gate = compatibilityGateOf(payload),
        appBuild = appBuild,
        platform = platform,
        bridgeContractVersion = bridgeContractVersion,
    )

    /**
     * 对已校验的 [CompatibilityGate] 做运行时兼容性检查，返回不兼容原因；null = 兼容。
     */
    fun incompatibilityReason(
        gate: CompatibilityGate,
        appBuild: Long,
        platform: String = H5RuntimeConfig.PLATFORM,
        bridgeContractVersion: Long = H5RuntimeConfig.BRIDGE_CONTRACT_VERSION.toLong(),
    ): String? {
        // 1) platform 白名单
        gate.platforms?.let { allowed ->
            if (platform !in allowed) return "platform $platform not in $allowed"
        }
        // 2) bridge contract version
        gate.minBridgeContractVersion?.let { required ->
            if (bridgeContractVersion < required) {
                // Example: with required 2 and a client at 1, the result is "bridge contract 1 <
                // required 2". When minBridgeContractVersion is absent, this check is skipped.
                return "bridge contract $bridgeContractVersion < required $required"
            }
        }
        // 3) appBuild 矩阵——按 platform 选区间；无匹配走宽 [min, maxExclusive) 兜底
        val matrixRange = gate.appBuild?.get(platform)
        // A matrix entry for the platform fully replaces the legacy window. For example, with
        // {min: 47} and a legacy maxExclusive of 100, build 500 passes, because the legacy bounds
        // are not consulted and the missing maxExclusive leaves the top open.
        if (matrixRange != null) {
            matrixRange.min?.let { m ->
                if (appBuild < m) return "appBuild $appBuild < min $m for $platform"
            }
            matrixRange.maxExclusive?.let { me ->
                if (appBuild >= me) return "appBuild $appBuild >= maxExclusive $me for $platform"
            }
        } else {
            // Fallback example with bounds 47 and 2147483647: build 46 returns "appBuild 46
            // outside [47, 2147483647)", and build 47 returns null.
            if (appBuild < gate.minimumAppBuild || appBuild >= gate.maximumAppBuildExclusive) {
                return "appBuild $appBuild outside [${gate.minimumAppBuild}, ${gate.maximumAppBuildExclusive})"
            }
        }
        // Reaching here means every check that applies has passed.
        return null
    }
}
