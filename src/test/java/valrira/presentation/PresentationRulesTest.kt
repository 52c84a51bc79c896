/*
 * Plain JUnit checks on the pure helpers behind the activity, with no Robolectric. They cover
 * route resolution for map URLs and package slices, the asset tree walk, exact file slices, the
 * anchor's text format in both directions, language codes, and the one-way load state. Each test
 * feeds edge values, such as ranges that fit exactly, malformed numbers and null input, and
 * expects either an exact result or a refusal.
 */
package valrira.presentation

import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import valrira.presentation.OfflineMapRoutes.Route

/** The rules the presentation jobs rest on: map routes and package slices, anchor, language, load state. */
class PresentationRulesTest {
    /**
     * LICENSE is in this set and is still refused below, so being listed is not enough on its own
     * to make a route.
     */
    private val assets = setOf("style.json", "maplibre-gl.mjs", "sprites/a.png", "LICENSE")
    /**
     * Prepends PREFIX, so tests pass only the part after karte/. The default size of 1000 stands
     * for the package length that slices are checked against.
     */
    private fun resolve(rest: String, size: Long = 1000, method: String = "GET") =
        OfflineMapRoutes.resolve(method, OfflineMapRoutes.PREFIX + rest, size, assets)

    @Test
    fun mapRoutesServeOnlyListedAssetsAndBoundedSlices() {
        assertEquals(Route.Asset("karte/style.json", "application/json"), resolve("style.json"))
        assertEquals(Route.Asset("karte/maplibre-gl.mjs", "text/javascript"), resolve("maplibre-gl.mjs"))
        assertEquals(Route.Asset("karte/sprites/a.png", "image/png"), resolve("sprites/a.png"))
        // These are refused: a change of case, an unlisted file, an empty path, climbing out of
        // the folder, a double slash, a dot-file, and any query string.
        for (refused in listOf("LICENSE", "Style.json", "missing.json", "", "../reception.html", "sprites//a.png", ".hidden.json", "style.json?x=1")) {
            assertEquals(refused, Route.Blocked, resolve(refused))
        }
        assertEquals(Route.Blocked, resolve("style.json", method = "POST"))
        assertEquals(Route.Blocked, OfflineMapRoutes.resolve("GET", "http://valrira.local/karte/style.json", 1000, assets))
        assertEquals(Route.Blocked, OfflineMapRoutes.resolve("GET", null, 1000, assets))

        // A slice may end exactly at the package size (900 + 100 = 1000), but not one byte past it
        // (901 + 100 = 1001). A size of -1 or 0, a leading zero in a number, or an offset beyond
        // Long are all refused.
        assertEquals(Route.Slice(900, 100), resolve("paket?o=900&n=100"))
        assertEquals(Route.Blocked, resolve("paket?o=901&n=100"))
        assertEquals(Route.Blocked, resolve("paket?o=0&n=10", size = -1))
        assertEquals(Route.Blocked, resolve("paket?o=0&n=10", size = 0))
        assertEquals(Route.Blocked, resolve("paket?o=00&n=10"))
        assertEquals(Route.Blocked, resolve("paket?o=9999999999999999999&n=10", size = Long.MAX_VALUE))
        // This pins MAX_SLICE at 4194304 bytes (4 MiB), however large the package is.
        assertEquals(Route.Blocked, resolve("paket?o=0&n=4194305", size = Long.MAX_VALUE))
        assertEquals(Route.Slice(0, OfflineMapRoutes.MAX_SLICE), resolve("paket?o=0&n=4194304", size = Long.MAX_VALUE))
    }

    @Test
    fun assetListingWalksTheTreeOrGivesNothing() {
        val tree = mapOf("karte" to arrayOf("style.json", "sprites"), "karte/sprites" to arrayOf("a.png"))
        // A folder entry is walked into, giving "sprites/a.png". If any listing throws, the result
        // is an empty set, never a partial one.
        assertEquals(setOf("style.json", "sprites/a.png"), OfflineMapRoutes.listAssets { tree[it] ?: emptyArray() })
        assertEquals(emptySet<String>(), OfflineMapRoutes.listAssets { if (it == "karte") arrayOf("x") else throw java.io.IOException() })
    }

    @Test
    fun packageSlicesAreExactOrNothing() {
        val file = File.createTempFile("karte", ".pmtiles").apply { deleteOnExit(); writeBytes(ByteArray(100) { it.toByte() }) }
        assertEquals(100L, OfflineMapPackage.size(file))
        // A missing file reports size -1, which resolve refuses.
        assertEquals(-1L, OfflineMapPackage.size(File(file.path + ".fehlt")))
        assertArrayEquals(byteArrayOf(96, 97, 98, 99), OfflineMapPackage.readSlice(file, 96, 4))
        // A slice that would run past the end (96 + 8 > 100) gives null, not a short array; so do
        // a negative offset, zero length, or a null file.
        assertNull(OfflineMapPackage.readSlice(file, 96, 8))
        assertNull(OfflineMapPackage.readSlice(file, -1, 4))
        assertNull(OfflineMapPackage.readSlice(file, 0, 0))
        assertNull(OfflineMapPackage.readSlice(null, 0, 4))
    }

    @Test
    fun anchorContractAcceptsOnlyFlatPairsInRange() {
        // Latitude is bounded at ±85 and longitude at ±180. The text must be a flat array of plain
        // decimals, with no exponent, spaces, quotes, nesting, leading zero or plus sign, and an
        // overlong string is refused.
        assertEquals(MapAnchor.Reading.Set(85.0, -180.0), MapAnchor.fromPage("[85,-180]"))
        assertEquals(MapAnchor.Reading.Clear, MapAnchor.fromPage("[]"))
        for (raw in listOf(null, "null", "[85.1,0]", "[0,180.5]", "[1e2,0]", "[ 1,2]", "[[1,2]]", "[\"1\",2]", "[01,2]", "[+1,2]", "[1,2" + " ".repeat(70) + "]")) {
            assertEquals(raw, MapAnchor.Reading.None, MapAnchor.fromPage(raw))
        }
        // encode writes seven decimals and turns -0.0 into 0.0. It throws for values out of range
        // or NaN instead of producing text that fromPage would refuse.
        assertEquals("[0.0000000,8.5000000]", MapAnchor.encode(-0.0, 8.5))
        assertEquals("VALRIRA_MAP.anchor(-33.8688000,151.2093000)", MapAnchor.toScript(-33.8688, 151.2093))
        assertEquals(MapAnchor.Reading.Set(-33.8688, 151.2093), MapAnchor.fromPage(MapAnchor.encode(-33.8688, 151.2093)))
        assertTrue(runCatching { MapAnchor.encode(86.0, 0.0) }.isFailure)
        assertTrue(runCatching { MapAnchor.toScript(Double.NaN, 0.0) }.isFailure)
    }

    @Test
    fun languageTravelsOnlyAsKnownCode() {
        // fromPage wants a JSON-quoted known code; fromExtra wants the bare code and refuses a
        // quoted one.
        assertEquals("ar", AppLanguage.fromPage("\"ar\""))
        for (raw in listOf(null, "ar", "\"xx\"", "\"AR\"", "\"ar\" ", "null")) assertNull(raw, AppLanguage.fromPage(raw))
        assertEquals("it", AppLanguage.fromExtra("it"))
        assertNull(AppLanguage.fromExtra("\"it\""))
        // Codes that the copy tables do not know, even "en-US", get the German text. The English
        // fallback in PresentationActivityTest is therefore chosen before these tables are asked.
        assertEquals(IntroCopy.skip("de"), IntroCopy.skip("en-US"))
        assertEquals(PresentationStatusCopy.text("de", true), PresentationStatusCopy.text("xx", true))
        assertTrue(PresentationStatusCopy.text("en", false).endsWith("\n\nSynthetic test data only · no live detection"))
    }

    @Test
    fun loadStateCompletesOnceAndNothingFollowsClose() {
        // complete succeeds only once, and fail only once. A failure may follow completion, but
        // completion may not follow a failure. After close, both return false and the phase stays
        // CLOSED.
        val state = PresentationLoadState()
        assertTrue(state.complete())
        assertFalse(state.complete())
        assertTrue(state.fail())
        assertFalse(state.fail())
        assertFalse(state.complete())
        state.close()
        assertFalse(state.fail())
        assertEquals(PresentationLoadState.Phase.CLOSED, state.phase)
    }
}
