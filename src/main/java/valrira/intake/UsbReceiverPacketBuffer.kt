package valrira.intake

import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Entkoppelt die Ankunft von USB-Paketen von ihrer Verarbeitung.
 *
 * Ein Daemon-Thread holt Pakete aus der Quelle und legt Kopien der
 * nicht-leeren Pakete in eine Warteschlange, bis die Quelle null liefert
 * oder eine Ausnahme wirft; danach ist `ended` gesetzt. Bereits
 * eingereihte Pakete bleiben abholbar.
 */
class UsbReceiverPacketBuffer(private val source: Source) {
    interface Source { fun await(): ByteArray? }
    @Volatile var ended = false; private set
    private val queue = LinkedBlockingQueue<ByteArray>()
    private var thread: Thread? = null
    @Synchronized fun start() {
        // Only one start. A second call throws, even after the thread has ended.
        check(thread == null) { "UsbReceiverPacketBuffer laeuft schon" }
        // A daemon thread does not keep the process alive while await() blocks.
        thread = Thread({
            // ended is also set when an error escapes. Callers should drain pending() before
            // treating the stream as finished.
            try {
                while (true) {
                    val paket = source.await() ?: break
                    // Empty packets are never queued, so take() returns null only on timeout.
                    if (paket.isEmpty()) continue
                    // The queue holds its own copy, so later writes to the returned array do not
                    // reach queued packets.
                    queue.put(paket.copyOf())
                }
            } catch (e: Exception) {
                // Abbruch der Quelle oder Unterbrechung: der Empfang endet hier.
            } finally { ended = true }
        }, "valrira-usb-paket").apply { isDaemon = true; start() }
    }
    @Throws(InterruptedException::class)
    fun take(timeoutMs: Long): ByteArray? = queue.poll(timeoutMs, TimeUnit.MILLISECONDS)
    fun pending(): Int = queue.size
}
