package valrira.intake

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import java.util.UUID

/**
 * The controller the screen talks to: it asks for the scan permission when
 * it is missing, refuses to start where passive mode cannot be enforced,
 * falls back to an attached USB receiver, and surfaces the scanner's
 * reasons through the sink. A watchdog announces when nothing is heard.
 */
class PassiveReceptionController(
    private val activity: Activity,
    private val sink: ReceptionSink,
    private val entitlement: Entitlement,
    private val languageOf: () -> String,
    private val usbReceiverAttached: () -> Boolean,
) : AndroidBleScanner.Listener {
    /** Receives heard advertisements and reception state announcements. */
    interface ReceptionSink {
        fun onRawAdvertisement(
            scanSessionId: String,
            receivedAtElapsedMs: Long,
            rssi: Int,
            rawAdvertisement: ByteArray,
            radioAddress: String?,
        )

        fun onReceptionState(code: String, userText: String)
    }

    /** Whether reception may run. */
    fun interface Entitlement {
        fun mayReceive(): Boolean
    }

    private val mainThread = Handler(Looper.getMainLooper())
    private val scanner = AndroidBleScanner(activity, this)
    private val watchdog = ReceptionWatchdog()
    private var sessionId: String? = null
    private var usbOnly: Boolean = false
    private var usbReading: Boolean = false
    private var pendingAllPhysicalLayers: Boolean = true
    private val watchdogTick =
        object : Runnable {
            override fun run() {
                if (sessionId == null) return
                val silentSeconds = watchdog.check(SystemClock.elapsedRealtime())
                // A negative value means nothing to announce on this tick.
                if (silentSeconds >= 0L) {
                    announce("RECEPTION_SILENT", ReceptionCopy.silent(language(), silentSeconds))
                }
                // This ticks once a second until the session ends, and the null check above then
                // stops the loop.
                mainThread.postDelayed(this, ReceptionWatchdog.CHECK_INTERVAL_MS)
            }
        }

    // Periodically refreshes the Bluetooth scan; stops rescheduling when the
    // session ended, runs USB-only, or the refresh fails.
    private val refreshTick =
        object : Runnable {
            override fun run() {
                val running = sessionId ?: return
                if (usbOnly) return
                // A failed refresh stops the loop, and the periodic refresh is not rescheduled
                // after that.
                if (!scanner.refresh(running)) return
                mainThread.postDelayed(this, SCAN_REFRESH_INTERVAL_MS)
            }
        }

    /** Whether a reception session is running. */
    fun isReceiving(): Boolean = sessionId != null

    fun isUsbOnly(): Boolean = sessionId != null && usbOnly

    fun requestReception() = requestReception(allPhysicalLayers = true)

    /**
     * Start reception with a physical-layer scope, falling back to an
     * attached USB receiver where the Bluetooth scanner cannot be used.
     */
    fun requestReception(allPhysicalLayers: Boolean) {
        if (isReceiving()) return
        // The scope is stored so that a start after the permission grant uses the same scope.
        pendingAllPhysicalLayers = allPhysicalLayers
        when {
            // Without an enforceable passive scan only a USB receiver can be used.
            !AndroidBleScanner.isPassiveScanEnforceable() -> {
                if (usbReceiverAttached()) {
                    requestUsbOnlyReception()
                } else {
                    report(AndroidBleScanner.StartStatus.PASSIVE_MODE_NOT_ENFORCEABLE)
                }
            }
            // The USB-only path checks entitlement itself inside requestUsbOnlyReception.
            !entitlement.mayReceive() ->
                announce("RECEPTION_NOT_LICENSED", ReceptionCopy.notLicensed(language()))
            else -> when (val status = tryStart()) {
                AndroidBleScanner.StartStatus.PERMISSION_UNAVAILABLE -> askForPermission()
                else -> reportOrFallback(status)
            }
        }
    }

    /**
     * Bluetooth did not produce a session: if a USB receiver is
     * attached, receiving continues on it; otherwise the status is
     * reported.
     */
    private fun reportOrFallback(status: AndroidBleScanner.StartStatus) {
        val fallback = status == AndroidBleScanner.StartStatus.BLUETOOTH_UNAVAILABLE ||
            status == AndroidBleScanner.StartStatus.START_FAILED
        // Only BLUETOOTH_UNAVAILABLE and START_FAILED try the USB receiver. Every other status,
        // and a failed fallback, is reported.
        if (!fallback || !usbFallback()) report(status)
    }

    /** Continue with a USB receiver when one is attached;
     *  true when it did. */
    private fun usbFallback(): Boolean {
        // This never opens a second session over a running one.
        if (isReceiving() || !usbReceiverAttached()) return false
        requestUsbOnlyReception()
        return true
    }

    /** Consent declined: with a USB receiver attached reception continues
     *  on it; without one the decline is announced. */
    private fun declined() {
        if (!usbFallback()) {
            announce("RECEPTION_DECLINED", ReceptionCopy.declined(language()))
        }
    }

    /**
     * Start reception without the Bluetooth scanner, fed by the USB
     * receiver.
     */
    private fun requestUsbOnlyReception() {
        if (isReceiving()) return
        if (!entitlement.mayReceive()) {
            announce("RECEPTION_NOT_LICENSED", ReceptionCopy.notLicensed(language()))
            return
        }
        // usbOnly is set before report(STARTED), so startWatchdog schedules no Bluetooth refresh.
        sessionId = UUID.randomUUID().toString()
        usbOnly = true
        report(AndroidBleScanner.StartStatus.STARTED)
    }

    private fun tryStart(): AndroidBleScanner.StartStatus {
        val id = UUID.randomUUID().toString()
        val status = scanner.start(id, pendingAllPhysicalLayers)
        // A session id is kept only on STARTED, so a failed start leaves isReceiving false.
        if (status == AndroidBleScanner.StartStatus.STARTED) sessionId = id
        return status
    }

    private fun askForPermission() {
        // Below Android S there is no BLUETOOTH_SCAN runtime permission to ask for, so passive
        // mode is reported as not enforceable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            report(AndroidBleScanner.StartStatus.PASSIVE_MODE_NOT_ENFORCEABLE)
            return
        }
        if (permanentlyDenied()) {
            showPermanentDenial()
            // The result is ignored because the denial has already been announced.
            usbFallback()
            return
        }
        AlertDialog.Builder(activity)
            .setTitle(ReceptionCopy.rationaleTitle(language()))
            .setMessage(ReceptionCopy.rationaleBody(language()))
            .setPositiveButton(ReceptionCopy.grant(language())) { dialog, _ ->
                dialog.dismiss()
                rememberAsked()
                activity.requestPermissions(
                    arrayOf(Manifest.permission.BLUETOOTH_SCAN),
                    REQUEST_SCAN_PERMISSION,
                )
            }
            .setNegativeButton(ReceptionCopy.continueWithout(language())) { dialog, _ ->
                dialog.dismiss()
                // Unlike declined(), this path announces the decline without trying the USB
                // receiver.
                announce("RECEPTION_DECLINED", ReceptionCopy.declined(language()))
            }
            .setCancelable(true)
            .setOnCancelListener { announce("RECEPTION_DECLINED", ReceptionCopy.declined(language())) }
            .show()
    }

    fun onPermissionResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        if (requestCode != REQUEST_SCAN_PERMISSION) return
        val index = permissions.indexOf(Manifest.permission.BLUETOOTH_SCAN)
        // A cancelled request can deliver empty arrays, and indexOf returns -1 when the permission
        // is absent. Both cases count as denied.
        val granted = index in grantResults.indices &&
            grantResults[index] == PackageManager.PERMISSION_GRANTED
        if (granted) {
            // Entitlement is checked again when the permission result arrives, not only when
            // reception was first requested.
            if (!entitlement.mayReceive()) {
                announce("RECEPTION_NOT_LICENSED", ReceptionCopy.notLicensed(language()))
                return
            }
            reportOrFallback(tryStart())
        } else if (permanentlyDenied()) {
            showPermanentDenial()
            usbFallback()
        } else {
            declined()
        }
    }

    private fun permanentlyDenied(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // An already granted permission is never denied.
        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
        // This is true only after a request has been made and Android no longer offers the
        // rationale.
        return hasAskedBefore() &&
            !activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)
    }

    private fun showPermanentDenial() {
        AlertDialog.Builder(activity)
            .setMessage(ReceptionCopy.permanentlyDenied(language()))
            .setPositiveButton(ReceptionCopy.openSettings(language())) { dialog, _ ->
                dialog.dismiss()
                openAppSettings()
            }
            .setNegativeButton(ReceptionCopy.close(language())) { dialog, _ -> dialog.dismiss() }
            .show()
        // This is announced as soon as the dialog is shown, not when it is dismissed.
        announce("RECEPTION_PERMISSION_PERMANENTLY_DENIED", ReceptionCopy.permanentlyDenied(language()))
    }

    private fun openAppSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", activity.packageName, null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            // A missing settings screen surfaces as ActivityNotFoundException, which is a
            // RuntimeException.
            activity.startActivity(intent)
        } catch (_: RuntimeException) {
            // The settings screen may be missing; say so instead.
            announce("RECEPTION_SETTINGS_UNAVAILABLE", ReceptionCopy.settingsUnavailable(language()))
        }
    }

    private fun hasAskedBefore(): Boolean = preferences().getBoolean(KEY_ASKED, false)

    private fun rememberAsked() {
        // This is written with commit() rather than apply() so the flag is stored before the
        // permission result is read. shouldShowRequestPermissionRationale is false both before the
        // first request and after a permanent denial, and this flag is what tells the two apart.
        preferences().edit().putBoolean(KEY_ASKED, true).commit()
    }

    private fun preferences(): SharedPreferences =
        activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /** Leaving the screen stops reception. */
    fun onPause() = stop()

    fun onDestroy() = stop()

    fun stop() {
        // Calling this again is a no-op. The id is cleared before anything else so callbacks still
        // queued are ignored.
        val id = sessionId ?: return
        sessionId = null
        stopWatchdog()
        // A USB-only session never started the scanner, so there is nothing to stop.
        if (!usbOnly) scanner.stop(id)
        usbOnly = false
        usbReading = false
        announce("RECEPTION_STOPPED", ReceptionCopy.stopped(language()))
    }

    // --- the USB receiver as a second source ----------

    /** A find from the USB receiver feeds the watchdog like a scan hit. */
    fun onUsbFind() {
        // Finds arriving outside a session are ignored.
        if (sessionId == null) return
        if (watchdog.onHit(SystemClock.elapsedRealtime())) {
            announce("RECEPTION_RECEIVING", ReceptionCopy.started(language()))
        }
    }

    /** The USB receiver was lost. A USB-only session ends; it is announced
     *  as a lost receiver when [gone], otherwise as stopped. */
    fun onUsbReceiverLost(gone: Boolean) {
        // This is cleared even without a USB-only session, so a later scanner failure cannot
        // switch to a receiver that is gone.
        usbReading = false
        if (!usbOnly || sessionId == null) return
        sessionId = null
        usbOnly = false
        stopWatchdog()
        val text = if (AndroidBleScanner.isPassiveScanEnforceable()) {
            ReceptionCopy.usbReceiverLostNoBluetooth(language())
        } else {
            ReceptionCopy.usbReceiverLost(language())
        }
        if (gone) {
            announce("RECEPTION_USB_RECEIVER_LOST", text)
        } else {
            announce("RECEPTION_STOPPED", ReceptionCopy.stopped(language()))
        }
    }

    /** Marks that the USB receiver is delivering frames, so a session the
     *  scanner ends can continue USB-only. */
    fun onUsbReceiverReading() {
        // This flag is set only inside a session, and stop() and onUsbReceiverLost clear it.
        if (sessionId != null) usbReading = true
    }

    /**
     * This switches only when the USB receiver has reported frames in this session and the session
     * is not already USB-only. The watchdog keeps running, so silence is still announced.
     */
    private fun continueWithUsbOnly(): Boolean {
        if (!usbReading || usbOnly) return false
        usbOnly = true
        // Only the Bluetooth refresh is cancelled, and the watchdog tick stays scheduled.
        mainThread.removeCallbacks(refreshTick)
        announce("RECEPTION_USB_ONLY", ReceptionCopy.started(language()))
        return true
    }

    // --- AndroidBleScanner.Listener (arrives on the Bluetooth callback thread) ---

    override fun onRawAdvertisement(
        scanSessionId: String,
        receivedAtElapsedMs: Long,
        rssi: Int,
        rawAdvertisement: ByteArray,
        radioAddress: String?,
    ) {
        // The callback's array may be reused; copy before crossing threads.
        val copy = rawAdvertisement.copyOf()
        // All controller state is read and written only on the main thread, so the callback does
        // its work there.
        mainThread.post {
            // Posts from a stopped or restarted session carry an old id and are dropped here,
            // because stop() clears sessionId before the queued work runs.
            if (sessionId != scanSessionId) return@post // stopped or superseded
            // Announce "Receiving…" only when the watchdog reports it.
            if (watchdog.onHit(SystemClock.elapsedRealtime())) {
                announce("RECEPTION_RECEIVING", ReceptionCopy.started(language()))
            }
            sink.onRawAdvertisement(scanSessionId, receivedAtElapsedMs, rssi, copy, radioAddress)
        }
    }

    override fun onScannerStatus(scanSessionId: String, reasonCode: String) {
        mainThread.post {
            if (sessionId != scanSessionId) return@post
            // When a session-ending status arrives while the USB receiver is delivering frames,
            // the session stays open on USB alone and the scanner's reason is not announced.
            if (endsSession(reasonCode) && continueWithUsbOnly()) return@post
            if (endsSession(reasonCode)) {
                sessionId = null
                stopWatchdog()
            }
            val text = ReceptionCopy.scannerStatus(language(), reasonCode)
            // An empty status text is still announced when the session ends, so the sink always
            // learns that reception stopped.
            if (text.isNotEmpty() || endsSession(reasonCode)) {
                announce(reasonCode, text)
            }
        }
    }

    private fun endsSession(reasonCode: String): Boolean =
        reasonCode == "PERMISSION_REVOKED" ||
            reasonCode == "BLUETOOTH_TURNED_OFF" ||
            reasonCode == AndroidBleScanner.SCAN_REFRESH_FAILED ||
            reasonCode.startsWith("ANDROID_SCAN_FAILED_")

    private fun report(status: AndroidBleScanner.StartStatus) {
        val text = when (status) {
            AndroidBleScanner.StartStatus.STARTED,
            AndroidBleScanner.StartStatus.ALREADY_ACTIVE,
            -> ReceptionCopy.started(language())
            AndroidBleScanner.StartStatus.PERMISSION_UNAVAILABLE ->
                ReceptionCopy.declined(language())
            AndroidBleScanner.StartStatus.PASSIVE_MODE_NOT_ENFORCEABLE ->
                ReceptionCopy.notEnforceable(language())
            AndroidBleScanner.StartStatus.BLUETOOTH_UNAVAILABLE ->
                ReceptionCopy.bluetoothOff(language())
            AndroidBleScanner.StartStatus.START_FAILED -> ReceptionCopy.startFailed(language())
        }
        announce(status.name, text)
        // Only a STARTED session runs the watchdog.
        if (status == AndroidBleScanner.StartStatus.STARTED) startWatchdog()
    }

    private fun startWatchdog() {
        watchdog.start(SystemClock.elapsedRealtime())
        // Removing any pending tick first keeps a repeated start from running two loops.
        mainThread.removeCallbacks(watchdogTick)
        mainThread.postDelayed(watchdogTick, ReceptionWatchdog.CHECK_INTERVAL_MS)
        mainThread.removeCallbacks(refreshTick)
        if (!usbOnly) mainThread.postDelayed(refreshTick, SCAN_REFRESH_INTERVAL_MS)
    }

    private fun stopWatchdog() {
        mainThread.removeCallbacks(watchdogTick)
        mainThread.removeCallbacks(refreshTick)
        watchdog.stop()
    }

    private fun announce(code: String, userText: String) = sink.onReceptionState(code, userText)

    private fun language(): String = languageOf()

    companion object {
        // onPermissionResult ignores any result that carries a different request code.
        const val REQUEST_SCAN_PERMISSION = 2581
        private const val PREFERENCES = "valrira_reception"
        private const val KEY_ASKED = "scan_permission_requested"
        // The refresh runs once a minute.
        const val SCAN_REFRESH_INTERVAL_MS = 60_000L
    }
}
