package valrira.presentation

import java.io.File
import java.io.IOException
import java.io.RandomAccessFile

/**
 * Pure, WebView-free policy for the optional offline map package: its size
 * and exact byte ranges read from it.
 */
object OfflineMapPackage {
    /** Directory name of the offline package. */
    const val DIRECTORY = "karten"
    const val FILE_NAME = "karte.pmtiles"

    /**
     * -1 marks a missing package; resolve refuses slices for any size of zero or less.
     */
    fun size(file: File?): Long =
        if (file != null && file.isFile) file.length() else -1L

    /**
     * Reads exactly one byte range. Null stores no partial body and lets the
     * route send a terminal error; a truncated package must not become plausible random
     * data for MapLibre.
     */
    fun readSlice(file: File?, offset: Long, length: Long): ByteArray? {
        if (file == null || !file.isFile) return null
        // The MAX_SLICE bound also keeps the toInt conversion below exact.
        if (offset < 0L || length !in 1L..OfflineMapRoutes.MAX_SLICE) return null
        return try {
            RandomAccessFile(file, "r").use { raf ->
                val available = raf.length()
                // Written as a subtraction so offset + length cannot overflow; with a 100-byte
                // file, offset 96 and length 8 gives 96 > 92, refused.
                if (offset > available - length) return null
                val out = ByteArray(length.toInt())
                raf.seek(offset)
                var got = 0
                while (got < out.size) {
                    val n = raf.read(out, got, out.size - got)
                    // read may return fewer bytes than asked, hence the loop; end of file before
                    // the range is full means the file shrank.
                    if (n < 0) return null
                    got += n
                }
                out
            }
        } catch (_: IOException) {
            null
        }
    }
}
