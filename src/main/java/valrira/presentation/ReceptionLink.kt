/*
 * Sorts a requested URL into open, block or pass for navigation within the demo's local origin.
 */
package valrira.presentation

internal object ReceptionLink {
    const val ORIGIN = "https://valrira.local/"
    const val URL = "${ORIGIN}empfang"
    const val REVEAL_SCRIPT = "document.documentElement.dataset.valriraReception = \"1\""

    enum class Decision { OPEN, BLOCK, PASS }

    fun decide(url: String?, mainFrame: Boolean, gesture: Boolean, allowed: Boolean): Decision = when {
        url == null -> Decision.BLOCK
        // All three flags must hold; e.g. a reception link from a subframe or without a gesture is
        // blocked, not passed.
        url == URL -> if (mainFrame && gesture && allowed) Decision.OPEN else Decision.BLOCK
        // Only the origin itself and its fragment URLs stay inside the demo.
        url == ORIGIN || url.startsWith("$ORIGIN#") -> Decision.PASS
        else -> Decision.BLOCK
    }
}
