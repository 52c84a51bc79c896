package valrira.licensing

import android.content.Context
import java.nio.charset.StandardCharsets

class OfflineLicenseStore(context: Context) {
    companion object {
        private const val CLOCK_ROLLBACK_TOLERANCE_MS = 5 * 60_000L
        private const val MAX_PLAUSIBLE_ADVANCE_MS = 400L * 24L * 60L * 60L * 1000L
    }

    private val preferences = context.getSharedPreferences("valrira_offline_license_v1", Context.MODE_PRIVATE)

    fun load(): ByteArray? = preferences.getString("license", null)?.toByteArray(StandardCharsets.UTF_8)
    /**
     * commit() writes synchronously and returns whether it succeeded.
     */
    fun save(bytes: ByteArray): Boolean = preferences.edit()
        .putString("license", String(bytes, StandardCharsets.UTF_8))
        .commit()

    // Device time set back by up to five minutes from the highest verified time is tolerated;
    // anything further back is rejected.
    fun checkedNow(systemNowMs: Long): Long? {
        if (systemNowMs < 0L) return null
        val floor = preferences.getLong("maximum_verified_time_ms", -1L)
        // With a floor of 1_000_000, 700_000 is accepted and 699_999 rejected.
        return if (floor < 0L || systemNowMs + CLOCK_ROLLBACK_TOLERANCE_MS >= floor) systemNowMs else null
    }

    // Implausibly large jumps forward are accepted but not recorded.
    fun recordVerifiedTime(nowMs: Long, issuedAtMs: Long): Boolean {
        val floor = preferences.getLong("maximum_verified_time_ms", -1L)
        // The floor only rises, so non-increasing times need no write.
        if (nowMs <= floor) return true
        // Before any time is recorded, the jump is measured from issuedAtMs.
        val anker = if (floor >= 0L) floor else issuedAtMs
        // 400 days is 34_560_000_000 ms.
        if (nowMs - anker > MAX_PLAUSIBLE_ADVANCE_MS) return true
        return preferences.edit().putLong("maximum_verified_time_ms", nowMs).commit()
    }
}
