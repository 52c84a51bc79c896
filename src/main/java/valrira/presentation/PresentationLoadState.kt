package valrira.presentation

/** Startup state; completion only counts while loading, and nothing but closing follows a close. */
class PresentationLoadState {
    enum class Phase { LOADING, READY, FAILED, CLOSED }

    var phase: Phase = Phase.LOADING
        private set

    /**
     * True only for the LOADING to READY transition; a completion after failure or close is
     * ignored.
     */
    fun complete(): Boolean = phase == Phase.LOADING && run { phase = Phase.READY; true }
    /**
     * A failure can still override READY, but reports true only once and never after close.
     */
    fun fail(): Boolean = phase != Phase.CLOSED && phase != Phase.FAILED &&
        run { phase = Phase.FAILED; true }
    fun close() { phase = Phase.CLOSED }
}
