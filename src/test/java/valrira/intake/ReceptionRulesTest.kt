package valrira.intake

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the reception jobs rest on: which advertisements reach the page, and when silence is announced. */
class ReceptionRulesTest {

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    private val remoteId = intArrayOf(0x05, 0x16, 0xFA, 0xFF, 0x0D, 0x00)

    @Test
    fun remoteIdAdvertisementAcceptAndReject() {
        assertTrue(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId)))
        // Other structures beside it and zero padding after a length 0 are allowed.
        assertTrue(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x02, 0x01, 0x06, *remoteId, 0x00, 0x00)))
        // Wrong app code, wrong UUID, wrong type.
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x05, 0x16, 0xFA, 0xFF, 0x0C, 0x00)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x05, 0x16, 0xFF, 0xFA, 0x0D, 0x00)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x05, 0x21, 0xFA, 0xFF, 0x0D, 0x00)))
        // Two Remote ID structures, a truncated structure, non-zero bytes after the end marker.
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId, *remoteId)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(0x09, 0x16, 0xFA, 0xFF, 0x0D)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId, 0x00, 0x01)))
        // Empty, oversized, too many structures.
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(ByteArray(0)))
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(ByteArray(513).also { it[0] = 0 }))
        val many = IntArray(33 * 2) { if (it % 2 == 0) 0x01 else 0x01 }
        assertFalse(RemoteIdAdvertisement.isRemoteIdAdvertisement(bytes(*remoteId, *many)))
    }

    private fun UsbReceiverLineReader.lines(text: String) = feed(text.toByteArray(Charsets.ISO_8859_1))
        .map { it.line ?: "!" + it.reason }

    @Test
    fun lineReaderBacklogCutAndLive() {
        val reader = UsbReceiverLineReader()
        // Backlog lines are only counted; a line open at the cut is dropped up to its LF.
        assertEquals(emptyList<String>(), reader.lines("old one\nold two\nhalf"))
        assertEquals(2L, reader.getBacklogLines())
        assertTrue(reader.cut())
        assertTrue(reader.isCutting)
        assertEquals(listOf("next"), reader.lines(" of it\nnext\n"))
        assertEquals(1L, reader.getCutEndedByNewline())
        assertTrue(reader.isLive)
        assertFalse(reader.cut())

        val clean = UsbReceiverLineReader()
        assertFalse(clean.cut())
        assertTrue(clean.isLive)

        val timedOut = UsbReceiverLineReader()
        timedOut.lines("partial")
        assertTrue(timedOut.cut())
        assertTrue(timedOut.endCut())
        assertEquals(listOf("fresh"), timedOut.lines("fresh\n"))
        assertEquals(1L, timedOut.getCutEndedByTimeout())
    }

    @Test
    fun lineReaderDiscardsAndSelfReportMarks() {
        val reader = UsbReceiverLineReader().apply { cut() }
        assertEquals(listOf("abc", "!CHARACTER_SET", "!EMPTY", "!EMPTY", "!CHARACTER_SET"),
            reader.lines("abc\r\nab\rc\n\n\r\nmsg=\u00e4\n"))
        val overlong = "a".repeat(UsbReceiverLineReader.MAX_LINE_BYTES + 1) + "\u0001\n"
        assertEquals(listOf("!OVERLONG"), reader.lines(overlong))
        assertEquals(listOf("a".repeat(UsbReceiverLineReader.MAX_LINE_BYTES)), reader.lines("a".repeat(UsbReceiverLineReader.MAX_LINE_BYTES) + "\n"))
        val marks = reader.feed("fw=1 x\nsendet=ja\nmsg=01\nfw=\u0001\n".toByteArray(Charsets.ISO_8859_1)).map { it.selfReportBytes }
        assertEquals(listOf(true, true, false, true), marks)
        assertEquals(6L, reader.getDiscardedLines())
        // Only the first len bytes of a reused buffer count.
        assertEquals(listOf("ok"), reader.feed("ok\nrest\n".toByteArray(), 3).map { it.line })
    }

    @Test
    fun watchdogAnnouncesSilenceOnceEachUntilAHit() {
        val watchdog = ReceptionWatchdog()
        assertEquals(-1L, watchdog.check(100_000))
        assertFalse(watchdog.onHit(1_000))
        watchdog.start(10_000)
        assertEquals(-1L, watchdog.check(24_999))
        assertEquals(15L, watchdog.check(25_999))
        assertEquals(16L, watchdog.check(26_000))
        assertTrue(watchdog.onHit(27_000))
        assertFalse(watchdog.onHit(28_000))
        assertEquals(-1L, watchdog.check(42_999))
        watchdog.stop()
        assertEquals(-1L, watchdog.check(100_000))
    }

    @Test
    fun copyFallsBackToGermanAndLeavesUnknownCodesEmpty() {
        assertEquals(ReceptionCopy.notLicensed("de"), ReceptionCopy.notLicensed("en-US"))
        assertEquals("", ReceptionCopy.scannerStatus("en", "ADVERTISEMENT_DATA_TRUNCATED"))
        assertEquals(ReceptionCopy.scannerStatus("en", "SCAN_REFRESH_FAILED"), ReceptionCopy.scannerStatus("en", "ANDROID_SCAN_FAILED_2"))
        assertEquals(ReceptionCopy.bluetoothOff("fr"), ReceptionCopy.scannerStatus("fr", "BLUETOOTH_TURNED_OFF"))
        assertTrue(ReceptionCopy.silent("ar", 1200).contains("1200"))
        assertEquals("", valrira.presentation.ReceptionScreenCopy.usbStatus("en", "STARTED"))
        val capabilities = ReceptionCapabilities("15", "3500000", false, true, null, true, true)
        val lines = valrira.presentation.ReceptionScreenCopy.capabilities("xx", capabilities).split("\n")
        assertEquals(valrira.presentation.ReceptionScreenCopy.capabilities("de", capabilities).split("\n"), lines)
        assertEquals(6, lines.size)
        assertTrue(lines[3].endsWith("unbekannt"))
        assertNull(capabilities.extendedAdvertising)
    }
}
