package valrira.intake

/**
 * Erkennt, ob ein Empfangskanal verstummt, obwohl der Empfang laeuft.
 * Null Treffer bei laufendem Empfang heisst nicht "ruhig", sondern
 * "nicht ueberwacht" — das wird gemeldet.
 */
class ReceptionWatchdog(private val silenceMs: Long = SILENCE_MS) {
    private var active = false
    private var lastHitMs = 0L
    private var silent = false

    /**
     * Der Empfang beginnt. Die Uhr zaehlt von hier — die Zeit davor kommt auf
     * keine Rechnung.
     */
    fun start(nowMs: Long) {
        active = true
        silent = false
        lastHitMs = nowMs
    }

    fun stop() {
        active = false
        silent = false
    }

    /** Ein Treffer: liefert true, wenn damit ein gemeldeter Stillstand endet. */
    fun onHit(nowMs: Long): Boolean {
        // Hits while stopped never move the clock; only start() resets it.
        if (!active) return false
        lastHitMs = nowMs
        val resumed = silent
        silent = false
        return resumed
    }

    /**
     * Die laufende Uhr. Liefert die seit dem letzten Treffer verstrichenen
     * Sekunden, sobald die Stillstands-Schwelle erreicht ist, sonst −1.
     */
    fun check(nowMs: Long): Long {
        if (!active) return -1
        val quiet = nowMs - lastHitMs
        if (quiet < silenceMs) return -1
        // silent stays set until the next hit, so onHit reports this silence ending exactly once.
        // Meanwhile every tick keeps returning the growing duration.
        silent = true
        // Integer seconds: 15_000 ms gives 15, and 15_999 ms also gives 15.
        return quiet / 1000
    }

    companion object {
        /** Stillstands-Schwelle: 15 s. */
        const val SILENCE_MS = 15_000L

        /** So oft wird getickt — der Stillstand wird binnen Sekunden gemeldet, nicht beim naechsten Treffer. */
        const val CHECK_INTERVAL_MS = 1_000L
    }
}
