package valrira.licensing

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers
import valrira.presentation.PassiveReceptionActivity
import valrira.stubs.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class LicensingTest {
    private val device = "ab".repeat(32)
    private val now = System.currentTimeMillis()
    private val day = 86_400_000L

    @Before
    fun host() = AndroidKeyStoreStandIn.install()

    /** A licence document in canonical form; [change] replaces raw JSON values by key. */
    private fun license(change: Map<String, String> = emptyMap(), signature: String = "A".repeat(86) + "=="): String {
        val fields = sortedMapOf(
            "schema" to "\"VALRIRA_OFFLINE_LICENSE_V2\"", "product" to "\"VALRIRA_CIVIC\"",
            "licenseId" to "\"L-0001\"", "orderReference" to "\"ORDER-1\"", "subjectName" to "\"Stadt Beispiel\"",
            "modules" to "[\"CIVIC_PRESENTATION\"]", "issuedAtMs" to "${now - 10 * day}",
            "notBeforeMs" to "${now - 10 * day}", "expiresAtMs" to "${now + day}", "deviceCount" to "1",
            "deviceOrdinal" to "1", "deviceKeySha256" to "\"$device\"", "issuer" to "\"VALRIRA_LICENSE_ISSUER_V1\"",
            "signature" to "{\"algorithm\":\"Ed25519\",\"keyId\":\"VALRIRA_LICENSE_ED25519_V1\",\"value\":\"$signature\"}",
        )
        change.forEach { (key, value) -> if (value.isEmpty()) fields.remove(key) else fields[key] = value }
        return fields.entries.joinToString(",", "{", "}") { "\"${it.key}\":${it.value}" }
    }

    private fun reason(text: String, at: Long = now) =
        OfflineLicenseVerifier.verify(text.toByteArray(), device, at).also { assertFalse(it.valid) }.reason

    @Test
    fun receptionLicenceCheckRefuses() {
        val activity = Robolectric.buildActivity(PassiveReceptionActivity::class.java).setup().get()
        fun licensed() = ReflectionHelpers.callInstanceMethod<Boolean>(activity, "isLicensed")
        assertFalse(licensed())

        // Bound to this installation's key, but not signed by the pinned issuer.
        val installation = AndroidInstallationIdentity().sha256()
        assertEquals(installation, AndroidInstallationIdentity().sha256())
        val bytes = license(mapOf("deviceKeySha256" to "\"$installation\"")).toByteArray()
        assertTrue(OfflineLicenseStore(activity).save(bytes))
        val decision = OfflineLicenseVerifier.verify(bytes, installation, now)
        assertEquals("LICENSE_SIGNATURE_INVALID", decision.reason)
        assertFalse(decision.grants(OfflineLicenseVerifier.MODULE_CIVIC_PRESENTATION))
        assertFalse(licensed())
    }

    @Test
    fun verifierReasonCodes() {
        assertEquals("LICENSE_SIZE_INVALID", reason("{"))
        assertEquals("LICENSE_SIZE_INVALID", reason(" ".repeat(OfflineLicenseVerifier.MAX_LICENSE_BYTES + 1)))
        assertEquals("LICENSE_UTF8_INVALID", OfflineLicenseVerifier.verify(byteArrayOf(0x7b, 0xff.toByte(), 0x7d), device, now).reason)
        assertEquals("LICENSE_JSON_INVALID", reason("[1,2]"))
        assertEquals("LICENSE_JSON_INVALID", reason("{\"schema\""))
        assertEquals("LICENSE_SHAPE_INVALID", reason(license(mapOf("issuer" to ""))))
        assertEquals("LICENSE_SHAPE_INVALID", reason(license(mapOf("extra" to "1"))))
        assertEquals("LICENSE_SCHEMA_UNSUPPORTED", reason(license(mapOf("schema" to "\"VALRIRA_OFFLINE_LICENSE_V1\""))))
        assertEquals("LICENSE_PRODUCT_MISMATCH", reason(license(mapOf("product" to "\"OTHER\""))))
        // The RFC 8032 test issuer is not pinned while a production key is set.
        assertEquals("LICENSE_ISSUER_UNTRUSTED", reason(license(mapOf("issuer" to "\"VALRIRA_LICENSE_TEST_ISSUER_V1\"",
            "signature" to "{\"algorithm\":\"Ed25519\",\"keyId\":\"VALRIRA_LICENSE_TEST_RFC8032_V1\",\"value\":\"x\"}"))))
        assertEquals("LICENSE_MODULES_INVALID", reason(license(mapOf("modules" to "[\"CIVIC_PRESENTATION\",\"CIVIC_PRESENTATION\"]"))))
        assertEquals("LICENSE_DEVICE_COUNT_INVALID", reason(license(mapOf("deviceCount" to "2"))))
        assertEquals("LICENSE_DEVICE_BINDING_INVALID", reason(license(mapOf("deviceKeySha256" to "\"${"AB".repeat(32)}\""))))
        assertEquals("LICENSE_DEVICE_BINDING_MISMATCH", reason(license(mapOf("deviceKeySha256" to "\"${"cd".repeat(32)}\""))))
        assertEquals("LICENSE_VALIDITY_INVALID", reason(license(mapOf("notBeforeMs" to "${now + 2 * day}"))))
        assertEquals("LICENSE_NOT_YET_VALID", reason(license(), at = now - 11 * day))
        assertEquals("LICENSE_EXPIRED", reason(license(), at = now + day + 1))
        // The window is inclusive: at expiry the check goes on to the signature.
        assertEquals("LICENSE_SIGNATURE_INVALID", reason(license(), at = now + day))
        assertEquals("LICENSE_SIGNATURE_INVALID", reason(license(signature = "A".repeat(85) + "B==")))
        assertEquals("LICENSE_CANONICAL_BYTES_REQUIRED", reason(license().replace(",\"deviceOrdinal\"", ", \"deviceOrdinal\"")))
        assertEquals("LICENSE_CANONICAL_BYTES_REQUIRED", reason(license() + "\n"))
    }

    @Test
    fun storeClockFloorAndRecordedTime() {
        val store = OfflineLicenseStore(RuntimeEnvironment.getApplication())
        assertEquals(5L, store.checkedNow(5L))
        assertNull(store.checkedNow(-1L))
        assertTrue(store.recordVerifiedTime(1_000_000L, 0L))
        // Five minutes back from the highest verified time are tolerated, no more.
        assertEquals(700_000L, store.checkedNow(700_000L))
        assertNull(store.checkedNow(699_999L))
        // A jump of more than 400 days is accepted but not recorded; a plausible one raises the floor.
        val jump = 1_000_000L + 401 * day
        assertTrue(store.recordVerifiedTime(jump, 0L))
        assertEquals(jump - 600_000L, store.checkedNow(jump - 600_000L))
        assertTrue(store.recordVerifiedTime(2_000_000L, 0L))
        assertTrue(store.recordVerifiedTime(1_500_000L, 0L))
        assertNull(store.checkedNow(1_699_999L))
    }
}
