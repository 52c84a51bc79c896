package valrira.presentation

import android.content.Context
import android.content.SharedPreferences

/**
 * The learned anchor, owned privately by the app in its shared preferences.
 *
 * Stored in the same encoding as [MapAnchor.encode] — `[lat,lon]` — and
 * validated through [MapAnchor.fromPage] when read back.
 */
class MapAnchorStore(context: Context) {

    /**
     * The fromPage check on load keeps a corrupted stored value from ever becoming an anchor.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences("valrira_map_anchor_v1", Context.MODE_PRIVATE)

    /** Null when nothing is stored or what the store holds is not a valid anchor. */
    fun load(): MapAnchor.Reading.Set? =
        MapAnchor.fromPage(prefs.getString(KEY, null)) as? MapAnchor.Reading.Set

    /**
     * Stores the canonical encoding, so reading it back yields the
     * byte-identical string.
     */
    fun save(lat: Double, lon: Double) {
        // encode throws for out-of-range coordinates, so nothing invalid is ever written.
        prefs.edit().putString(KEY, MapAnchor.encode(lat, lon)).apply()
    }

    /** Removes any stored anchor. */
    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "anchor"
    }
}
