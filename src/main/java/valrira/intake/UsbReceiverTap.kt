package valrira.intake

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.hardware.usb.UsbRequest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * USB-Empfaenger-Tap.
 *
 * Der Empfaenger ist ein ESP32-C3 (303a:1001, USB-Serial-JTAG). Er wird als
 * CDC-ACM-Geraet geoeffnet: Control- und Data-Interface beanspruchen,
 * SET_CONTROL_LINE_STATE mit DTR=1 senden, dann ueber den Bulk-In-Endpunkt
 * lesen. Zeilen und Meldungen laufen ueber den Hauptthread an [Output].
 *
 * Nach dem Oeffnen werden Pakete fuer [DRAIN_MS] gelesen, aber nicht
 * weitergegeben. Danach wird der Downstream zurueckgesetzt, und nach dem
 * Zeitplan [ASK_SCHEDULE_MS] wird je ein '?' an den Empfaenger gesendet.
 */
class UsbReceiverTap(
    private val context: Context,
    private val output: Output,
) {
    enum class StartStatus {
        STARTED, ALREADY_ACTIVE, NO_USB_MANAGER, DEVICE_NOT_FOUND,
        MULTIPLE_DEVICES, PERMISSION_REQUESTED, PERMISSION_MISSING,
        INTERFACE_NOT_FOUND, OPEN_FAILED, CLAIM_FAILED,
    }

    interface Output {
        /**
         * Eine empfangene Zeile mit ihrem Empfangszeitpunkt (elapsedRealtime).
         */
        fun onUsbLine(receivedAtElapsedMs: Long, line: String)

        /**
         * Eine verworfene Zeile; ihr Inhalt wird nicht zugestellt.
         */
        fun onUsbLineDiscarded()

        /**
         * Der Downstream wird zurueckgesetzt: vor den ersten Zeilen einer
         * Verbindung (ueber denselben Zuteiler wie onUsbLine) und beim
         * Schliessen.
         */
        fun onUsbConnectionReset()

        fun onUsbStatus(code: String)
    }

    private var connection: UsbDeviceConnection? = null
    private var reader: Thread? = null
    private val mainThread = Handler(Looper.getMainLooper())

    /** Verbindungsgeneration; eingereihte Aktionen aelterer Generationen verfallen. */
    private var generation = 0L

    /**
     * Zeilen, die verworfen wurden, weil schon [MAX_PENDING] Zeilen auf die
     * Zustellung warteten.
     */
    val overflowDropped = AtomicLong(0)

    /**
     * Davon die Faelle, die als verworfene Zeile gemeldet wurden
     * (selfReportBytes).
     */
    val overflowDiscardReports = AtomicLong(0)

    /**
     * Eingereihte Aktionen, die wegen eines Generationswechsels nicht mehr
     * ausgefuehrt wurden.
     */
    val staleDropped = AtomicLong(0)

    /**
     * Vollstaendig gesendete '?'-Anfragen.
     */
    val askResults = AtomicLong(0)

    fun isOpen(): Boolean = connection != null

    /**
     * Oeffnen. Idempotent.
     */
    fun start(): StartStatus {
        if (connection != null) return StartStatus.ALREADY_ACTIVE
        val mgr = context.getSystemService(UsbManager::class.java)
            ?: return StartStatus.NO_USB_MANAGER
        val candidates = mgr.deviceList.values.filter {
            it.vendorId == VENDOR_ESPRESSIF && it.productId == PRODUCT_USB_SERIAL_JTAG
        }
        if (candidates.isEmpty()) return StartStatus.DEVICE_NOT_FOUND
        // With more than one matching device, none is chosen.
        if (candidates.size > 1) {
            output.onUsbStatus("MULTIPLE_DEVICES")
            return StartStatus.MULTIPLE_DEVICES
        }
        val device = candidates[0]
        if (!mgr.hasPermission(device)) {
            output.onUsbStatus("PERMISSION_MISSING")
            return StartStatus.PERMISSION_MISSING
        }

        // Control- (CDC-Comm) und Data-Interface; die Bulk-Enden liegen am
        // Data-Interface.
        val ctrlIntf = findInterface(device, UsbConstants.USB_CLASS_COMM)
        val dataIntf = findInterface(device, UsbConstants.USB_CLASS_CDC_DATA)
        val bulkIn = dataIntf?.let { findBulk(it, UsbConstants.USB_DIR_IN) }
        val bulkOut = dataIntf?.let { findBulk(it, UsbConstants.USB_DIR_OUT) }
        if (ctrlIntf == null || dataIntf == null || bulkIn == null || bulkOut == null) {
            output.onUsbStatus("INTERFACE_NOT_FOUND")
            return StartStatus.INTERFACE_NOT_FOUND
        }

        val conn = mgr.openDevice(device) ?: run {
            output.onUsbStatus("OPEN_FAILED")
            return StartStatus.OPEN_FAILED
        }
        val claimed = mutableListOf<UsbInterface>()
        // Control is claimed first, then data. If either claim fails, the interfaces already
        // claimed are released and the connection is closed.
        for (intf in listOf(ctrlIntf, dataIntf)) {
            if (!conn.claimInterface(intf, true)) {
                claimed.forEach { conn.releaseInterface(it) }
                conn.close()
                output.onUsbStatus("CLAIM_FAILED")
                return StartStatus.CLAIM_FAILED
            }
            claimed.add(intf)
        }
        // SET_CONTROL_LINE_STATE: DTR=1, RTS=0.
        conn.controlTransfer(
            REQTYPE_CLASS_INTERFACE_OUT, SET_CONTROL_LINE_STATE, LINE_STATE_DTR_ONLY,
            ctrlIntf.id, null, 0, CONTROL_TIMEOUT_MS,
        )

        connection = conn
        // Bumped before the new Link is made, so actions still queued from an older connection
        // fail the generation check.
        generation++
        val mine = Link(generation)
        claimedInterfaces = claimed
        link = mine
        reader = Thread(
            { runReader(mine, mgr, device, conn, bulkIn, bulkOut) }, "valrira-usb-empfaenger",
        ).apply { isDaemon = true; start() }
        output.onUsbStatus("STARTED")
        return StartStatus.STARTED
    }

    private var claimedInterfaces: List<UsbInterface> = emptyList()
    private var link: Link? = null

    fun requestPermissionIfNeeded(): Boolean {
        val mgr = context.getSystemService(UsbManager::class.java) ?: return false
        val found = mgr.deviceList.values.filter {
            it.vendorId == VENDOR_ESPRESSIF && it.productId == PRODUCT_USB_SERIAL_JTAG
        }
        if (found.size != 1) return false
        val device = found[0]
        if (mgr.hasPermission(device)) return false
        // Je Geraet nur einmal fragen.
        if (permissionAskedFor == device.deviceName) return false
        permissionAskedFor = device.deviceName
        requestPermission(mgr, device)
        output.onUsbStatus("PERMISSION_REQUESTED")
        return true
    }

    private var permissionAskedFor: String? = null

    /** Schliessen + Lese-Thread joinen. Idempotent. */
    fun stop() = close("STOPPED")

    /**
     * Schliesst die Verbindung. Die Generation zieht mit, damit noch
     * eingereihte Aktionen der alten Verbindung verfallen.
     */
    private fun close(status: String) {
        val conn = connection ?: return
        generation++
        val l = link
        // The loops check running on every pass and take waits at most TAKE_WAIT_MS. The reader
        // should notice within about that time, plus up to WRITE_TIMEOUT_MS if a '?' write is in
        // progress, which stays below JOIN_MS.
        l?.running?.set(false)

        val t = reader
        // Joining the current thread would only wait out JOIN_MS.
        if (t != null && t != Thread.currentThread()) {
            try { t.join(JOIN_MS) } catch (_: InterruptedException) {}
        }
        // Interfaces are released and the connection closed only after the reader had up to
        // JOIN_MS to stop.
        claimedInterfaces.forEach { conn.releaseInterface(it) }
        conn.close()
        // Closing the connection ended the queued reads; their requests are freed now.
        l?.requests?.forEach { it.close() }
        connection = null
        claimedInterfaces = emptyList()
        reader = null
        link = null
        output.onUsbConnectionReset()
        output.onUsbStatus(status)
    }

    private fun runReader(
        l: Link, mgr: UsbManager, device: UsbDevice,
        conn: UsbDeviceConnection, bulkIn: UsbEndpoint, bulkOut: UsbEndpoint,
    ) {
        // Endet der Lese-Thread, wird die Verbindung ueber den Hauptthread
        // geschlossen, sofern sie noch zu dieser Generation gehoert.
        try {
            readLoop(l, mgr, device, conn, bulkIn, bulkOut)
        } catch (_: Exception) {
            // Every way out of the reader posts a close tied to its own generation. A reader from
            // an earlier connection can therefore never close a newer one.
            mainThread.post { if (generation == l.gen) close("READER_FAILED") }
            return
        } catch (t: Throwable) {
            mainThread.post { if (generation == l.gen) close("READER_FAILED") }
            throw t
        }
        mainThread.post { if (generation == l.gen) close("READER_FAILED") }
    }

    /**
     * Die Leseschleife des Lese-Threads: liest Pakete, baut Zeilen, sendet die
     * '?'-Anfragen und prueft, ob das Geraet noch angesteckt ist.
     */
    private fun readLoop(
        l: Link, mgr: UsbManager, device: UsbDevice,
        conn: UsbDeviceConnection, bulkIn: UsbEndpoint, bulkOut: UsbEndpoint,
    ) {
        val lineReader = UsbReceiverLineReader()
        val buffer = UsbReceiverPacketBuffer(
            RequestSource(conn, bulkIn, READ_REQUESTS, receivedUsbPacketSize(bulkIn), l.requests),
        ).also { it.start() }

        // Anlaufphase: Pakete gehen in den Zeilenleser, Ereignisse werden
        // verworfen.
        val drainStartMs = SystemClock.elapsedRealtime()
        while (
            l.running.get() &&
            SystemClock.elapsedRealtime() - drainStartMs < DRAIN_MS
        ) {
            // Events from this phase are dropped. Feeding still advances the line reader's state.
            buffer.take(TAKE_WAIT_MS)?.let { packet ->
                lineReader.feed(packet, packet.size)
            }
        }

        // Ereignisse waehrend des Schnitts werden gesammelt und erst nach dem
        // Zuruecksetzen des Downstreams zugestellt.
        val early = ArrayList<Pair<Long, UsbReceiverLineReader.Event>>()
        // Only when cut() returns true does the loop wait until isCutting() is false or
        // CUT_WAIT_MS has passed. Events from that wait keep their packet time and are delivered
        // after the reset.
        if (lineReader.cut()) {
            val cutStartMs = SystemClock.elapsedRealtime()
            while (
                l.running.get() && lineReader.isCutting &&
                SystemClock.elapsedRealtime() - cutStartMs < CUT_WAIT_MS
            ) {
                val packet = buffer.take(TAKE_WAIT_MS) ?: continue
                val packetMs = SystemClock.elapsedRealtime()
                for (event in lineReader.feed(packet, packet.size)) {
                    early.add(packetMs to event)
                }
            }
            lineReader.endCut()
        }

        // If stopped during the drain or the cut, nothing is delivered, not even the reset.
        if (!l.running.get()) return
        // The reset goes through the same main-thread queue before the early events. The
        // downstream therefore sees the reset before the first line of this connection.
        enqueue(l) { output.onUsbConnectionReset() }
        for ((receivedAtMs, event) in early) {
            deliverUsbLine(l, receivedAtMs, event)
        }
        val started = SystemClock.elapsedRealtime()

        var asked = 0
        var endedAtMs = -1L
        var lastPresenceCheckMs = started
        while (l.running.get()) {
            // Hoechstens eine '?'-Anfrage je Durchlauf, nach ASK_SCHEDULE_MS.
            if (
                asked < ASK_SCHEDULE_MS.size &&
                SystemClock.elapsedRealtime() - started >= ASK_SCHEDULE_MS[asked]
            ) {
                val sent = conn.bulkTransfer(
                    bulkOut,
                    ASK,
                    ASK.size,
                    WRITE_TIMEOUT_MS,
                )
                if (sent == ASK.size) askResults.incrementAndGet()
                // Counted even when the write was short or failed, so every scheduled '?' is tried
                // only once. A delayed loop sends the missed ones on later passes, one per pass.
                asked++
            }
            val packet = buffer.take(TAKE_WAIT_MS)
            if (packet != null) {
                val packetMs = SystemClock.elapsedRealtime()
                for (event in lineReader.feed(packet, packet.size)) {
                    deliverUsbLine(l, packetMs, event)
                }
            }
            val nowMs = SystemClock.elapsedRealtime()
            // The stream counts as ended only once the buffer reports its end and no packets are
            // left. After that, presence is checked every 100 ms instead of every 1000 ms.
            val ended = buffer.ended && buffer.pending() == 0
            if (ended && endedAtMs < 0) endedAtMs = nowMs
            val presenceCheckMs = if (ended) PRESENCE_CHECK_AFTER_ERROR_MS else PRESENCE_CHECK_MS
            if (nowMs - lastPresenceCheckMs >= presenceCheckMs) {
                lastPresenceCheckMs = nowMs
                // Presence is judged by deviceName alone.
                val stillThere = mgr.deviceList.values.any { it.deviceName == device.deviceName }
                if (!stillThere) {
                    // After this return, runReader also posts a READER_FAILED close. DEVICE_GONE
                    // is posted first and bumps the generation, so the later close fails its
                    // generation check and DEVICE_GONE is the status that gets reported.
                    mainThread.post { if (generation == l.gen) close("DEVICE_GONE") }
                    return
                }
            }
            // Ist der Lesestrom zu Ende, das Geraet aber noch da, endet die
            // Schleife nach einer Schonfrist.
            if (
                ended &&
                nowMs - endedAtMs >= ENDED_GRACE_MS
            ) {
                // The device is still present after ENDED_GRACE_MS. Returning makes runReader post
                // a READER_FAILED close.
                return
            }
        }
    }

    private fun deliverUsbLine(
        l: Link,
        receivedAtMs: Long,
        event: UsbReceiverLineReader.Event,
    ) {
        val line = event.line
        // A null line means its content is unknown, so it is reported as discarded, not delivered.
        if (line == null) {
            discardUsbLine(l)
            return
        }
        // Every overflow is counted, but only lines with selfReportBytes are reported as
        // discarded.
        if (l.pending.get() >= MAX_PENDING) {
            overflowDropped.incrementAndGet()
            if (event.selfReportBytes) {
                // Diese verworfene Zeile wird als verworfen gemeldet.
                overflowDiscardReports.incrementAndGet()
                discardUsbLine(l)
            }
            return
        }
        l.pending.incrementAndGet()
        // The counter is raised before posting and lowered in always. It drops again even when the
        // action goes stale, so MAX_PENDING counts only lines still waiting on the main thread.
        enqueue(l, always = { l.pending.decrementAndGet() }) {
            output.onUsbLine(receivedAtMs, line)
        }
    }

    /** Meldet eine verworfene Zeile; je Link steht hoechstens eine Meldung aus. */
    private fun discardUsbLine(l: Link) {
        // Only one discard report may wait per Link. Further discards just fold into it. The flag
        // is cleared in always, so a stale report also frees the slot.
        if (!l.discardPending.compareAndSet(false, true)) return
        enqueue(l, always = { l.discardPending.set(false) }) {
            output.onUsbLineDiscarded()
        }
    }

    private class Link(val gen: Long) {
        val running = AtomicBoolean(true)
        val pending = AtomicInteger(0)
        val discardPending = AtomicBoolean(false)
        val requests = ConcurrentLinkedQueue<UsbRequest>()
    }

    private class RequestSource(
        private val conn: UsbDeviceConnection,
        endpoint: UsbEndpoint,
        requestCount: Int,
        bufferSize: Int,
        requests: MutableCollection<UsbRequest>,
    ) : UsbReceiverPacketBuffer.Source {
        init {
            // READ_REQUESTS reads stay queued at once, so the device can deliver while one packet
            // is being handled. A failed initialize or queue throws, which ends the reader with
            // READER_FAILED.
            repeat(requestCount) {
                val request = UsbRequest().also { requests.add(it) }
                check(request.initialize(conn, endpoint)) { "UsbRequest.initialize" }
                val buffer = ByteBuffer.allocate(bufferSize)
                request.clientData = buffer
                check(request.queue(buffer)) { "UsbRequest.queue" }
            }
        }

        override fun await(): ByteArray? {
            val completed = conn.requestWait() ?: return null
            val buffer = completed.clientData as ByteBuffer
            // position() is the number of bytes received. The data is copied out before clear()
            // because the same buffer is queued again right away.
            val length = buffer.position()
            val packet = buffer.array().copyOf(length)
            buffer.clear()
            // Returns null when requestWait fails or the request cannot be queued again.
            if (!completed.queue(buffer)) return null
            return packet
        }
    }

    /** Reiht auf dem Hauptthread ein; [always] laeuft immer, [action] nur ohne Generationswechsel. */
    private fun enqueue(l: Link, always: () -> Unit = {}, action: () -> Unit) {
        mainThread.post {
            always()
            // generation is read here on the main thread, where posted closes also run.
            if (generation == l.gen) action() else staleDropped.incrementAndGet()
        }
    }

    private fun requestPermission(mgr: UsbManager, device: UsbDevice) {
        // Explicit package: the broadcast only reaches this app.
        val pi = PendingIntent.getBroadcast(
            context, 0, Intent(ACTION_USB_PERMISSION).setPackage(context.packageName),
            // FLAG_MUTABLE: Android traegt das Geraet als EXTRA_DEVICE in den
            // Intent ein.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0,
        )
        mgr.requestPermission(device, pi)
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "valrira.presentation.candidate.USB_PERMISSION"
        /**
         * Class request with the interface as recipient, giving 0x21. wIndex below carries the
         * control interface id.
         */
        private const val REQTYPE_CLASS_INTERFACE_OUT = UsbConstants.USB_TYPE_CLASS or 0x01
        private const val SET_CONTROL_LINE_STATE = 0x22
        private const val LINE_STATE_DTR_ONLY = 0x0001   // DTR=1, RTS=0
        private const val CONTROL_TIMEOUT_MS = 1000

        /**
         * So lange werden nach dem Oeffnen Pakete gelesen, aber nicht
         * weitergegeben.
         */
        const val DRAIN_MS = 1_500L

        /**
         * Wie lange nach [UsbReceiverLineReader.cut] auf das Ende des Schnitts
         * gewartet wird.
         */
        const val CUT_WAIT_MS = 1_000L

        /**
         * Hoechstzahl noch nicht zugestellter Zeilen je Verbindung; darueber
         * wird verworfen.
         */
        const val MAX_PENDING = 256
        private const val READ_REQUESTS = 4
        private const val TAKE_WAIT_MS = 100L
        private const val ENDED_GRACE_MS = 1_000L
        private const val PRESENCE_CHECK_MS = 1_000L
        private const val PRESENCE_CHECK_AFTER_ERROR_MS = 100L

        /**
         * Wartezeit beim Joinen des Lese-Threads.
         */
        private const val JOIN_MS = 2_000L
        private const val WRITE_TIMEOUT_MS = 1_000

        /** '?' mit Zeilenende. */
        private val ASK = byteArrayOf('?'.code.toByte(), '\n'.code.toByte())

        /**
         * Zeitpunkte der drei '?'-Anfragen, gemessen ab dem Zuruecksetzen des
         * Downstreams.
         */
        private val ASK_SCHEDULE_MS = longArrayOf(0L, 2_000L, 5_000L)

        // Espressif USB-Serial-JTAG (vendorId 303a, productId 1001).
        const val VENDOR_ESPRESSIF = 0x303A
        const val PRODUCT_USB_SERIAL_JTAG = 0x1001

        /**
         * Prueft nur, ob ein passendes Geraet angesteckt ist.
         */
        fun isAttached(context: Context): Boolean {
            val mgr = context.getSystemService(UsbManager::class.java) ?: return false
            return mgr.deviceList.values.any {
                it.vendorId == VENDOR_ESPRESSIF && it.productId == PRODUCT_USB_SERIAL_JTAG
            }
        }

        /**
         * The first interface with the given class wins.
         */
        private fun findInterface(device: UsbDevice, cls: Int): UsbInterface? =
            (0 until device.interfaceCount).map { device.getInterface(it) }
                .firstOrNull { it.interfaceClass == cls }

        /**
         * Max-Packet-Groesse des Endpunkts, wenn sie zwischen 8 und 512 liegt,
         * sonst 64.
         */
        private fun receivedUsbPacketSize(endpoint: UsbEndpoint): Int {
            val advertised = endpoint.maxPacketSize
            return when {
                // Example: 512 gives 512, while 0 or 1024 gives 64.
                advertised in 8..512 -> advertised
                else -> 64 // full-speed bulk default
            }
        }

        private fun findBulk(intf: UsbInterface, dir: Int): UsbEndpoint? =
            (0 until intf.endpointCount).map { intf.getEndpoint(it) }
                .firstOrNull {
                    it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == dir
                }
    }
}
