package valrira.presentation

/**
 * The selected ui language as it travels across the bridge.
 *
 * Validated from both ends: the extra comes from whatever started the
 * activity, the page value comes from the page's storage. Neither is
 * allowed to become an arbitrary string inside the page program.
 */
object AppLanguage {

    const val EXTRA = "valrira.presentation.APP_LANGUAGE"

    /** The languages the page translates. */
    val CODES = listOf("de", "en", "uk", "ar", "fr", "fi", "pl", "it")

    /**
     * The code the page stored, or null when it may not be used at all.
     * The page value is expected as a quoted two-letter code, so anything
     * that does not match is rejected.
     */
    fun fromPage(raw: String?): String? {
        // A quoted two-letter code is exactly four characters, so the length check rejects
        // everything else before the regex runs.
        if (raw == null || raw.length != 4) return null
        val quoted = PAGE_VALUE.matchEntire(raw) ?: return null
        return quoted.groupValues[1].takeIf { it in CODES }
    }

    /**
     * The extra carries the bare code without quotes; null or anything outside CODES yields null.
     */
    fun fromExtra(raw: String?): String? = raw?.takeIf { it in CODES }

    private val PAGE_VALUE = Regex("""^"([a-z]{2})"$""")
}
