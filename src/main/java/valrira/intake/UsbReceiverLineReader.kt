package valrira.intake

/**
 * Zerlegt den seriellen Bytestrom eines USB-Empfaengers in Textzeilen.
 *
 * Bis zum Schnitt (`cut`) gelten Zeilen als Rueckstand und werden nur
 * gezaehlt. War beim Schnitt gerade eine Zeile offen, wird bis zum naechsten
 * LF (oder bis `endCut`) verworfen; danach liefert jedes LF eine angenommene
 * oder verworfene Zeile. CR wird nicht gespeichert; folgt darauf noch ein
 * Datenbyte, wird die Zeile verworfen. Die Bytefolgen "fw=" und "sendet="
 * markieren eine Zeile als Selbstauskunft.
 */
class UsbReceiverLineReader {
    /** Eine fertige Empfangszeile oder ein erlaubtes Verwerfungsergebnis. */
    class Event private constructor(
        val line: String?,
        val reason: String?,
        val selfReportBytes: Boolean,
    ) {
        val discarded: Boolean get() = line == null
        companion object {
            internal fun accepted(line: String, selfReport: Boolean) = Event(line, null, selfReport)
            internal fun discarded(reason: String, selfReport: Boolean) = Event(null, reason, selfReport)
        }
    }

    private enum class Phase { BACKLOG, CUT, LIVE }

    private var phase = Phase.BACKLOG
    private val buffer = ByteArray(MAX_LINE_BYTES)
    private var length = 0
    private var overlong = false
    private var invalid = false
    private var trailingCr = 0
    private var selfReport = false
    private var window = 0L
    private var acceptedLines = 0L
    private var discardedLines = 0L
    private var backlogLines = 0L
    private var cutBytes = 0L
    private var cutEndedByNewline = 0L
    private var cutEndedByTimeout = 0L
    fun getAcceptedLines() = acceptedLines
    fun getDiscardedLines() = discardedLines
    fun getBacklogLines() = backlogLines
    fun getCutBytes() = cutBytes
    fun getCutEndedByNewline() = cutEndedByNewline
    fun getCutEndedByTimeout() = cutEndedByTimeout
    val isLive: Boolean get() = phase == Phase.LIVE
    val isCutting: Boolean get() = phase == Phase.CUT
    /**
     * Fuettert einen Empfangsteil und liefert die dort abgeschlossenen
     * Zeilen.
     */
    fun feed(bytes: ByteArray, len: Int = bytes.size): List<Event> {
        // len allows a reused buffer where only the first len bytes are valid.
        require(len in 0..bytes.size) { "len=$len size=${bytes.size}" }
        val out = ArrayList<Event>()
        for (i in 0 until len) {
            val b = bytes[i]
            when (phase) {
                // The rest of the line that was open at the cut is only counted. The LF ending it
                // produces no event.
                Phase.CUT -> {
                    if (b == NL) {
                        cutEndedByNewline++
                        phase = Phase.LIVE
                        clearLine()
                    } else {
                        cutBytes++
                    }
                }
                // Backlog lines still pass through take() and its checks, but yield only a count,
                // never an event.
                Phase.BACKLOG -> {
                    if (b == NL) {
                        backlogLines++
                        clearLine()
                    } else {
                        take(b)
                    }
                }
                Phase.LIVE -> {
                    if (b == NL) {
                        out.add(finishLine())
                        clearLine()
                    } else {
                        take(b)
                    }
                }
            }
        }
        return out
    }
    /**
     * Beendet den Rueckstand. Ist gerade eine Zeile angefangen, wird sie bis
     * zum naechsten LF verworfen (true); sonst geht es direkt live weiter (false).
     */
    fun cut(): Boolean {
        if (phase != Phase.BACKLOG) return false
        // CRs alone, or bytes already dropped as overlong, also count as an open line.
        val midLine = length > 0 || overlong || trailingCr > 0 || invalid
        clearLine()
        phase = if (midLine) Phase.CUT else Phase.LIVE
        return midLine
    }
    fun endCut(): Boolean {
        if (phase != Phase.CUT) return false
        // A timeout ends the discarding without an LF. The next byte starts a fresh line, even if
        // the device is still in the middle of one.
        cutEndedByTimeout++
        phase = Phase.LIVE
        clearLine()
        return true
    }
    private fun take(b: Byte) {
        // window keeps the last 8 bytes of the line, CR included. MASK_3 compares the last 3 bytes
        // with "fw=" and MASK_7 the last 7 with "sendet=". The mark is set even if the line is
        // later discarded.
        window = (window shl 8) or (b.toLong() and 0xFF)
        if (window and MASK_3 == FW || window and MASK_7 == SENDET) selfReport = true
        // CR is neither stored nor checked against allowed(). "abc\r\n" is accepted as "abc";
        // "ab\rc\n" is discarded.
        if (b == CR) {
            trailingCr++
            return
        }
        if (trailingCr > 0) {
            invalid = true
            trailingCr = 0
        }
        if (!allowed(b)) invalid = true
        // Bytes beyond MAX_LINE_BYTES are dropped. The line runs on to its LF and is then reported
        // as OVERLONG.
        if (length < MAX_LINE_BYTES) buffer[length++] = b
        else overlong = true
    }
    private fun finishLine(): Event {
        // Precedence: OVERLONG before CHARACTER_SET before EMPTY. A line of only CRs has length 0
        // and counts as EMPTY.
        val reason = when {
            overlong -> "OVERLONG"
            invalid -> "CHARACTER_SET"
            length == 0 -> "EMPTY"
            else -> null
        }
        return if (reason != null) {
            discardedLines++
            Event.discarded(reason, selfReport)
        } else {
            acceptedLines++
            Event.accepted(String(CharArray(length) { buffer[it].toInt().toChar() }), selfReport)
        }
    }
    private fun clearLine() {
        length = 0
        overlong = false
        invalid = false
        trailingCr = 0
        selfReport = false
        window = 0L
    }
    companion object {
        const val MAX_LINE_BYTES = 1_200
        private const val NL: Byte = 10
        private const val CR: Byte = 13
        private const val MASK_3 = 0xFF_FFFFL
        private const val MASK_7 = 0xFFFF_FFFF_FFFF_FFL
        private const val FW = 0x66_77_3DL
        private const val SENDET = 0x73_65_6E_64_65_74_3DL
        fun allowed(b: Byte): Boolean {
            val value = b.toInt() and 0xFF
            return value in '0'.code..'9'.code ||
                value in 'A'.code..'Z'.code ||
                value in 'a'.code..'z'.code ||
                value == ' '.code || value == '='.code ||
                value == '.'.code || value == '_'.code ||
                value == ','.code || value == ':'.code ||
                value == '?'.code || value == '+'.code ||
                value == '/'.code || value == '-'.code
        }
    }
}
