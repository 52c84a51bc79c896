/*
 * Checks an offline license file for one product on one device and returns a LicenseDecision that
 * either grants access or gives a fixed reason code. verify runs the checks in a fixed order, and
 * the first failure returns: size, strict UTF-8, JSON shape, schema and product, pinned issuer,
 * field formats, modules, device binding, validity window, signature encoding, canonical bytes and
 * then the Ed25519 signature. The canonical helpers rebuild the exact text expected from the
 * parsed JSON. That rebuilt text is used twice: as the only accepted file bytes and as the signed
 * message.
 */
package valrira.licensing

import android.util.Base64
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.text.Normalizer
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object OfflineLicenseVerifier {
    const val MODULE_CIVIC_PRESENTATION = "CIVIC_PRESENTATION"
    /**
     * 16 KiB, which is 16384 bytes. verify rejects anything larger than this, and also anything
     * under 2 bytes.
     */
    const val MAX_LICENSE_BYTES = 16 * 1024

    /**
     * This value is checked against the "schema" field and is also placed, with a newline, in
     * front of the signed payload.
     */
    private const val SCHEMA = "VALRIRA_OFFLINE_LICENSE_V2"
    private const val PRODUCT = "VALRIRA_CIVIC"
    private const val ALGORITHM = "Ed25519"

    // RFC 8032 test key; pinned only when no production key is configured.
    private const val PUBLIC_KEY_RAW_BASE64 =
        "11qYAYKxCrfVS/7TyWQHOg7hcvPapiMlrwIaaPcHURo="

    /**
     * The test issuer and key ID only take effect when pinnedIssuers falls back to the test key.
     */
    private const val ISSUER = "VALRIRA_LICENSE_TEST_ISSUER_V1"
    private const val KEY_ID = "VALRIRA_LICENSE_TEST_RFC8032_V1"

    // Raw Ed25519 public key of the production issuer.
    private const val PRODUCTION_PUBLIC_KEY_RAW_BASE64 =
        "uOxZMvwCx4GnXDk/Si+FecgST8TorK7cu2f5rzvH/Ok="

    private const val PRODUCTION_ISSUER = "VALRIRA_LICENSE_ISSUER_V1"
    private const val PRODUCTION_KEY_ID = "VALRIRA_LICENSE_ED25519_V1"

    // Pins the production issuer, falling back to the test issuer when no
    // production key is set.
    private val pinnedIssuers: Map<String, Pair<String, String>> =
        buildMap {
            // Either branch puts exactly one entry in the map. The production constant is
            // non-empty, so the production issuer is the entry used.
            if (PRODUCTION_PUBLIC_KEY_RAW_BASE64.isEmpty()) {
                put(
                    KEY_ID,
                    ISSUER to PUBLIC_KEY_RAW_BASE64,
                )
            } else {
                put(
                    PRODUCTION_KEY_ID,
                    PRODUCTION_ISSUER to PRODUCTION_PUBLIC_KEY_RAW_BASE64,
                )
            }
        }

    /**
     * A sorted set, so its iteration order sets the key order of the canonical output. verify also
     * compares a document's keys to this set as a whole, so any extra or missing key fails.
     */
    private val rootKeys = sortedSetOf(
        "schema", "product", "licenseId", "orderReference", "subjectName",
        "modules", "issuedAtMs", "notBeforeMs", "expiresAtMs",
        "deviceCount", "deviceOrdinal", "deviceKeySha256", "issuer", "signature",
    )
    /**
     * Keeps the sorted order and drops "signature", because the signature cannot cover itself.
     */
    private val payloadKeys = rootKeys.filter { it != "signature" }
    private val signatureKeys = sortedSetOf("algorithm", "keyId", "value")
    private val knownModules = setOf(MODULE_CIVIC_PRESENTATION)
    /**
     * Only lowercase hex digits match, so an uppercase digest of the same bytes is rejected.
     */
    private val hex64 = Regex("^[a-f0-9]{64}$")
    /**
     * Allows 3 to 128 characters with an alphanumeric first character. The same pattern is applied
     * to orderReference.
     */
    private val licenseId = Regex("^[A-Za-z0-9][A-Za-z0-9._:-]{2,127}$")
    // Ed25519 signatures are 64 bytes and therefore encode to exactly
    // 88 Base64 characters when padding is present.
    private val signatureBase64 = Regex("^[A-Za-z0-9+/]{86}==$")

    /**
     * Looks up the entry by key ID and then requires the issuer to match. A known keyId with a
     * different issuer string returns null.
     */
    private fun pinnedIssuer(issuer: String, keyId: String): String? {
        val entry = pinnedIssuers[keyId] ?: return null
        return if (entry.first == issuer) entry.second else null
    }

    private fun denied(reason: String): LicenseDecision = LicenseDecision(valid = false, reason = reason)

    /**
     * Verifies untrusted license bytes against schema, device binding, validity window and issuer
     * signature. Failures return stable reason codes; arbitrary JSON values are never echoed.
     */
    fun verify(bytes: ByteArray, deviceKeySha256: String, nowMs: Long): LicenseDecision {
        // The lower bound of 2 is the length of "{}", the shortest possible JSON object.
        if (bytes.size !in 2..MAX_LICENSE_BYTES) return denied("LICENSE_SIZE_INVALID")
        val text = try {
            // Malformed input is reported instead of replaced, so bad bytes fail here and cannot
            // become replacement characters that reach the canonical comparison.
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
        } catch (_: Exception) {
            return denied("LICENSE_UTF8_INVALID")
        }
        val value = try {
            // nextValue reads only the first value. Trailing text does not fail here, but the
            // canonical comparison later rejects it.
            JSONTokener(text).nextValue()
        } catch (_: Exception) {
            return denied("LICENSE_JSON_INVALID")
        }
        val document = value as? JSONObject ?: return denied("LICENSE_JSON_INVALID")
        if (document.ownKeys() != rootKeys) return denied("LICENSE_SHAPE_INVALID")
        val signature = document.optJSONObject("signature") ?: return denied("LICENSE_SHAPE_INVALID")
        if (signature.ownKeys() != signatureKeys) return denied("LICENSE_SHAPE_INVALID")
        if (document.optString("schema", "") != SCHEMA) return denied("LICENSE_SCHEMA_UNSUPPORTED")
        if (document.optString("product", "") != PRODUCT) return denied("LICENSE_PRODUCT_MISMATCH")
        // A wrong algorithm is reported with the same code as an unknown issuer.
        if (signature.optString("algorithm", "") != ALGORITHM) return denied("LICENSE_ISSUER_UNTRUSTED")
        val issuer = document.optString("issuer", "")
        val keyId = signature.optString("keyId", "")
        val issuerPublicKey = pinnedIssuer(issuer, keyId) ?: return denied("LICENSE_ISSUER_UNTRUSTED")

        // ownString does not coerce, so a numeric licenseId returns null here.
        val id = document.ownString("licenseId") ?: return denied("LICENSE_ID_INVALID")
        if (!licenseId.matches(id)) return denied("LICENSE_ID_INVALID")
        val order = document.ownString("orderReference") ?: return denied("LICENSE_ORDER_REFERENCE_INVALID")
        if (!licenseId.matches(order)) return denied("LICENSE_ORDER_REFERENCE_INVALID")
        val subject = document.ownString("subjectName") ?: return denied("LICENSE_SUBJECT_INVALID")
        // The subject must be 1 to 120 UTF-16 units, have no leading or trailing whitespace,
        // already be in NFC form, and contain no C0 control or DEL. For example, "Ana " fails the
        // trim check.
        if (subject.isEmpty() || subject.length > 120 || subject != subject.trim() ||
            subject != Normalizer.normalize(subject, Normalizer.Form.NFC) ||
            subject.any { it.code < 0x20 || it.code == 0x7f }
        ) {
            return denied("LICENSE_SUBJECT_INVALID")
        }

        val modulesArray = document.optJSONArray("modules") ?: return denied("LICENSE_MODULES_INVALID")
        // knownModules holds one entry, so the array must have exactly one element.
        if (modulesArray.length() !in 1..knownModules.size) return denied("LICENSE_MODULES_INVALID")
        val modules = ArrayList<String>(modulesArray.length())
        repeat(modulesArray.length()) { index ->
            val module = modulesArray.opt(index)
            // The strictly ascending check rejects both duplicates and unsorted lists.
            // modules[index - 1] exists because modules grows in step with index.
            if (module !is String || module !in knownModules ||
                (index > 0 && modules[index - 1] >= module)
            ) {
                return denied("LICENSE_MODULES_INVALID")
            }
            modules += module
        }

        // ownLong accepts only Int or Long, so a number parsed as Double, such as 1.0, returns
        // null.
        val deviceCount = document.ownLong("deviceCount") ?: return denied("LICENSE_DEVICE_COUNT_INVALID")
        val deviceOrdinal = document.ownLong("deviceOrdinal") ?: return denied("LICENSE_DEVICE_COUNT_INVALID")
        if (deviceCount != 1L || deviceOrdinal != 1L) return denied("LICENSE_DEVICE_COUNT_INVALID")
        val boundDevice = document.ownString("deviceKeySha256") ?: return denied("LICENSE_DEVICE_BINDING_INVALID")
        // Both the stored digest and the caller's digest must be 64 lowercase hex characters
        // before they are compared.
        if (!hex64.matches(boundDevice) || !hex64.matches(deviceKeySha256)) {
            return denied("LICENSE_DEVICE_BINDING_INVALID")
        }
        // MessageDigest.isEqual compares every byte rather than stopping at the first difference.
        if (!MessageDigest.isEqual(boundDevice.toByteArray(), deviceKeySha256.toByteArray())) {
            return denied("LICENSE_DEVICE_BINDING_MISMATCH")
        }

        val issuedAt = document.ownLong("issuedAtMs") ?: return denied("LICENSE_VALIDITY_INVALID")
        val notBefore = document.ownLong("notBeforeMs") ?: return denied("LICENSE_VALIDITY_INVALID")
        val expiresAt = document.ownLong("expiresAtMs") ?: return denied("LICENSE_VALIDITY_INVALID")
        // Requires 0 ≤ issuedAt ≤ notBefore < expiresAt. For example, notBefore = expiresAt = 1000
        // is rejected.
        if (issuedAt < 0 || notBefore < 0 || expiresAt < 0 || issuedAt > notBefore || notBefore >= expiresAt) {
            return denied("LICENSE_VALIDITY_INVALID")
        }
        if (nowMs < 0) return denied("LICENSE_VALIDITY_INVALID")
        // Both ends of the window are inclusive. With notBefore = 1000 and expiresAt = 2000, nowMs
        // 1000 and 2000 pass and 2001 is expired.
        if (nowMs < notBefore) return denied("LICENSE_NOT_YET_VALID")
        if (nowMs > expiresAt) return denied("LICENSE_EXPIRED")

        val signatureText = signature.ownString("value") ?: return denied("LICENSE_SIGNATURE_INVALID")
        // The regex allows 86 characters plus "==". Those 86 characters carry 516 bits for 512
        // signature bits. Re-encoding afterwards forces the 4 spare bits to zero, so only one
        // spelling of each signature is accepted.
        if (!signatureBase64.matches(signatureText)) return denied("LICENSE_SIGNATURE_INVALID")
        val signatureBytes = try {
            Base64.decode(signatureText, Base64.NO_WRAP)
        } catch (_: Exception) {
            return denied("LICENSE_SIGNATURE_INVALID")
        }
        if (signatureBytes.size != 64 || Base64.encodeToString(signatureBytes, Base64.NO_WRAP) != signatureText) {
            return denied("LICENSE_SIGNATURE_INVALID")
        }

        // Only byte-identical canonical JSON is accepted.
        val canonical = try {
            // An exception from a typed getter inside the canonical builders is reported as a
            // shape failure.
            canonicalDocument(document)
        } catch (_: Exception) {
            return denied("LICENSE_SHAPE_INVALID")
        }
        // The file must equal the rebuilt text exactly: sorted keys, no whitespace, no trailing
        // newline and the same escapes as quote produces.
        if (canonical != text) return denied("LICENSE_CANONICAL_BYTES_REQUIRED")

        val verified = try {
            // Ed25519PublicKeyParameters reads the 32-byte key starting at offset 0 of the decoded
            // pinned value.
            val publicKey = Base64.decode(issuerPublicKey, Base64.NO_WRAP)
            // The signed message is SCHEMA, a newline and the canonical payload without the
            // signature, so the issuer must sign exactly this form.
            val signed = ("$SCHEMA\n${canonicalPayload(document)}").toByteArray(StandardCharsets.UTF_8)
            val verifier = Ed25519Signer().apply {
                init(false, Ed25519PublicKeyParameters(publicKey, 0))
                update(signed, 0, signed.size)
            }
            verifier.verifySignature(signatureBytes)
        } catch (_: Exception) {
            // Any exception, such as a malformed key, counts as a failed verification.
            false
        }
        if (!verified) return denied("LICENSE_SIGNATURE_INVALID")
        return LicenseDecision(
            valid = true,
            reason = "VALID",
            subjectName = subject,
            modules = modules.toSet(),
            expiresAtMs = expiresAt,
            issuedAtMs = issuedAt,
        )
    }

    /**
     * Collects the keys into a sorted set, so comparing with rootKeys ignores the order of keys in
     * the file.
     */
    private fun JSONObject.ownKeys(): Set<String> = sortedSetOf<String>().also { result ->
        val iterator = keys()
        while (iterator.hasNext()) result.add(iterator.next())
    }

    private fun JSONObject.ownString(name: String): String? = opt(name) as? String

    /**
     * Strings and Doubles return null rather than being converted.
     */
    private fun JSONObject.ownLong(name: String): Long? = when (val value = opt(name)) {
        is Int -> value.toLong()
        is Long -> value
        else -> null
    }

    private fun quote(value: String): String {
        val builder = StringBuilder(value.length + 2).append('"')
        var index = 0
        while (index < value.length) {
            when (val char = value[index]) {
                '\\' -> builder.append("\\\\")
                '"' -> builder.append("\\\"")
                '\b' -> builder.append("\\b")
                '\u000c' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> {
                    when {
                        char.code < 0x20 -> builder.appendUnicodeEscape(char.code)
                        Character.isHighSurrogate(char) -> {
                            val low = value.getOrNull(index + 1)
                            if (low == null || !Character.isLowSurrogate(low)) {
                                builder.appendUnicodeEscape(char.code)
                            } else {
                                builder.append(char).append(low)
                                index++
                            }
                        }
                        Character.isLowSurrogate(char) -> builder.appendUnicodeEscape(char.code)
                        else -> builder.append(char)
                    }
                }
            }
            index++
        }
        return builder.append('"').toString()
    }

    private fun StringBuilder.appendUnicodeEscape(value: Int) {
        append("\\u")
        append("0123456789abcdef"[(value ushr 12) and 0xf])
        append("0123456789abcdef"[(value ushr 8) and 0xf])
        append("0123456789abcdef"[(value ushr 4) and 0xf])
        append("0123456789abcdef"[value and 0xf])
    }

    private fun canonicalPayload(document: JSONObject): String =
        payloadKeys.joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            quote(key) + ":" + canonicalValue(document, key)
        }

    /**
     * Same key order as the payload, with the signature object nested in canonical form.
     */
    private fun canonicalDocument(document: JSONObject): String =
        rootKeys.joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            val value = if (key == "signature") {
                canonicalSignature(document.getJSONObject(key))
            } else {
                canonicalValue(document, key)
            }
            quote(key) + ":" + value
        }

    /**
     * Every signature field, including value, is written as a quoted string.
     */
    private fun canonicalSignature(signature: JSONObject): String =
        signatureKeys.joinToString(prefix = "{", postfix = "}", separator = ",") { key ->
            quote(key) + ":" + quote(signature.getString(key))
        }

    private fun canonicalValue(document: JSONObject, key: String): String = when (key) {
        "modules" -> {
            val modules: JSONArray = document.getJSONArray(key)
            (0 until modules.length()).joinToString(prefix = "[", postfix = "]", separator = ",") {
                quote(modules.getString(it))
            }
        }
        "issuedAtMs", "notBeforeMs", "expiresAtMs", "deviceCount", "deviceOrdinal" -> document.ownLong(key).toString()
        else -> quote(document.getString(key))
    }
}
