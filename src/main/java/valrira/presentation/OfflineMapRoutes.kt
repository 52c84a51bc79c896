package valrira.presentation

import java.util.HashSet

/**
 * Routing policy for the offline map page — the one place that maps a URL
 * to map data.
 *
 * Only `GET` requests under [PREFIX] are served: bundled assets with a known
 * content type, and validated byte ranges of the offline map package.
 * Everything else is refused.
 *
 * Kept free of any Android type.
 */
object OfflineMapRoutes {

    /** Where the bundled asset tree lives in the package. */
    const val ASSET_DIR = "karte"

    /** Origin prefix of every relative map reference. */
    const val PREFIX = "https://valrira.local/$ASSET_DIR/"

    /**
     * Largest byte range served in one request, small enough that a malformed
     * `n=...` cannot become an allocation problem.
     */
    const val MAX_SLICE = 4L * 1024 * 1024

    /**
     * A segment cannot start with a dot, which rejects "." and ".."; empty segments from "//" or a
     * trailing slash fail too.
     */
    private val SEGMENT = Regex("^[A-Za-z0-9_@-][A-Za-z0-9._@-]*$")
    /**
     * Nineteen digits can exceed Long.MAX_VALUE; toLongOrNull then yields null and the request is
     * refused. A '?' anywhere else fails the segment check.
     */
    private val SLICE = Regex("^paket\\?o=(0|[1-9][0-9]{0,18})&n=([1-9][0-9]{0,6})$")

    /** The content types the page can ask for — no fallbacks, no guesses. */
    private val MIME = mapOf(
        "mjs" to "text/javascript",
        "js" to "text/javascript",
        "css" to "text/css",
        "json" to "application/json",
        "png" to "image/png",
        "pbf" to "application/x-protobuf"
    )

    sealed class Route {
        /** Serve a bundled asset path (without the origin prefix). */
        data class Asset(val assetPath: String, val mime: String) : Route()
        /** Serve a validated byte range of the offline package. */
        data class Slice(val offset: Long, val length: Long) : Route()
        /** Everything else — answered with a refusal, never with content. */
        object Blocked : Route()
    }

    /**
     * Snapshot of the asset tree: files only, as paths relative to `karte/`,
     * joined with '/' — exactly what the page requests, so nested paths like
     * `fonts/ABeeZee-Regular/0-255.pbf` match directly.
     */
    fun listAssets(list: (String) -> Array<String>?): Set<String> {
        // An exception partway through discards the partial set rather than serving half a tree.
        val files = HashSet<String>()
        return try {
            walk(list, files, ASSET_DIR, "")
            files
        } catch (_: Exception) {
            // An unreadable asset tree simply leaves nothing to serve.
            emptySet()
        }
    }

    private fun walk(list: (String) -> Array<String>?, out: HashSet<String>, dir: String, prefix: String) {
        val entries = list(dir) ?: return
        for (name in entries) {
            val path = "$dir/$name"
            val children = list(path)
            // Entries whose listing is null or empty are recorded as files.
            if (children.isNullOrEmpty()) out.add(prefix + name) else walk(list, out, path, "$prefix$name/")
        }
    }

    /**
     * Decides what to serve for one request. Arbitrary hosts, schemes,
     * traversals, queries, fragments and methods all reach this function,
     * and every one starts as refused.
     */
    fun resolve(method: String, url: String?, packageSize: Long, assets: Set<String>): Route {
        if (method != "GET" || url == null) return Route.Blocked
        if (!url.startsWith(PREFIX)) return Route.Blocked
        val rest = url.substring(PREFIX.length)
        val match = SLICE.matchEntire(rest)
        if (match != null) {
            // Covers both the -1 for a missing package and an empty file.
            if (packageSize <= 0) return Route.Blocked
            val offset = match.groupValues[1].toLongOrNull() ?: return Route.Blocked
            val length = match.groupValues[2].toLongOrNull() ?: return Route.Blocked
            // With a 1000-byte package and n=100, o=900 (the last 100 bytes) is served, but o=901
            // is refused; subtracting avoids overflow.
            if (length !in 1..MAX_SLICE || offset > packageSize - length) return Route.Blocked
            return Route.Slice(offset, length)
        }
        // The bare prefix names no asset.
        if (rest.isEmpty()) return Route.Blocked
        for (segment in rest.split('/')) if (!SEGMENT.matches(segment)) return Route.Blocked
        val fileName = rest.substringAfterLast('/')
        if (!fileName.contains('.')) return Route.Blocked
        // Only extensions in MIME are served; "style.json" maps to application/json, and "LICENSE"
        // is refused.
        val mime = MIME[fileName.substringAfterLast('.')] ?: return Route.Blocked
        // Checked after the syntax rules; the lookup is exact, so a different letter case is
        // refused.
        if (rest !in assets) return Route.Blocked
        return Route.Asset("$ASSET_DIR/$rest", mime)
    }
}
