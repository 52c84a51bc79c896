package valrira.presentation

import java.util.Locale

/**
 * The validated contract behind the stored projector anchor.
 *
 * The anchor is stored as a single JSON array, `[lat, lon]`. The stored
 * text is not trusted, so this object enforces the contract before the
 * page program ever sees the value:
 *
 *   - a flat pair of decimals inside the projection's valid domain is
 *     accepted and normalised,
 *   - the empty array is the deliberate "no anchor" state and stays
 *     expressible,
 *   - and everything else — `null`, corrupt text, nesting, strings,
 *     out-of-range coordinates — collapses to [Reading.None].
 */
object MapAnchor {

    /**
     * What the page stored, classified for the transfer.
     *
     * [Clear] is user intent — the anchor was deliberately emptied.
     *
     * [None] is anything else, including missing and unparsable values.
     */
    sealed class Reading {
        data class Set(val lat: Double, val lon: Double) : Reading()
        object Clear : Reading()
        object None : Reading()
    }

    fun fromPage(raw: String?): Reading {
        // The cap bounds the regex work; the longest canonical pair, [-85.0000000,-180.0000000],
        // is 26 characters.
        if (raw == null || raw.length > MAX_RAW) return Reading.None
        if (raw == "[]") return Reading.Clear

        // Only a flat pair matches: no spaces, nesting, strings or exponents.
        val pair = PAIR.matchEntire(raw) ?: return Reading.None
        val g = pair.groupValues
        val lat = g[1].toDoubleOrNull() ?: return Reading.None
        val lon = g[2].toDoubleOrNull() ?: return Reading.None
        // The grammar cannot produce these, but the projection contract
        // is enforced at the boundary — not "probably fine downstream".
        if (!lat.isFinite() || !lon.isFinite()) return Reading.None
        // Both ranges are inclusive, so exactly ±85 and ±180 are accepted; encode and toScript
        // enforce the same domain.
        if (lat !in -85.0..85.0 || lon !in -180.0..180.0) return Reading.None
        return Reading.Set(lat, lon)
    }

    /**
     * Fixed seven fraction digits — about a centimetre on the ground — and
     * fixed so the string cannot vary with locale or exponent notation.
     */
    fun format(x: Double): String = "%.7f".format(Locale.ROOT, x).let {
        // IEEE negative zero carries its sign through "%.7f";
        // -0.0 and 0.0 are the same position.
        if (it == "-0.0000000") "0.0000000" else it
    }

    /** The stored string, byte for byte. */
    fun encode(lat: Double, lon: Double): String {
        // Same domain as fromPage, so every value written here reads back as Reading.Set; anything
        // else throws IllegalArgumentException.
        require(lat.isFinite() && lon.isFinite() && lat in -85.0..85.0 && lon in -180.0..180.0)
        return "[${format(lat)},${format(lon)}]"
    }

    /**
     * The script call that hands the anchor to the page, using the same
     * fixed format [encode] writes to storage.
     */
    fun toScript(lat: Double, lon: Double): String {
        require(lat.isFinite() && lon.isFinite() && lat in -85.0..85.0 && lon in -180.0..180.0)
        return "VALRIRA_MAP.anchor(${format(lat)},${format(lon)})"
    }

    /** Upper bound on the stored text; a canonical pair is far shorter. */
    private const val MAX_RAW = 64

    /**
     * At most three integer digits and twelve fraction digits, no plus sign, no leading zeros;
     * "-0" matches and passes the range check.
     */
    private const val NUMBER = """-?(?:0|[1-9][0-9]{0,2})(?:\.[0-9]{1,12})?"""
    private val PAIR = Regex("""^\[($NUMBER),($NUMBER)\]$""")
}
