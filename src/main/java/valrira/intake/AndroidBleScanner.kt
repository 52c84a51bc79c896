/*
 * Runs at most one passive Bluetooth LE scan at a time, filtered to service data with a fixed
 * leading byte, and passes checked raw advertisement bytes or reason codes to a Listener. start
 * claims the single activeScan slot, registers an adapter-state receiver and starts the platform
 * scan. refresh restarts the scan and stop releases it, each keyed by session ID. Scan callbacks,
 * adapter broadcasts and failure paths race to clear that slot, and each checks by identity that
 * it still owns it. Nested locking always takes dispatchLock before stateLock, and no listener
 * call happens while stateLock is held.
 */
package valrira.intake

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.ParcelUuid
import android.os.SystemClock

import java.util.UUID

class AndroidBleScanner(
    private val context: Context,
    private val listener: Listener
) {
    /**
     * Both methods may be called from scan or broadcast callbacks, or from stop and refresh;
     * RuntimeExceptions they throw are swallowed.
     */
    interface Listener {
        /**
         * receivedAtElapsedMs is the result's timestampNanos divided by 1_000_000, on the same
         * since-boot clock as SystemClock.elapsedRealtime. rawAdvertisement is a fresh copy on
         * each call. radioAddress is null unless RemoteIdAdvertisement.isRemoteIdAdvertisement
         * accepted the bytes.
         */
        fun onRawAdvertisement(
            scanSessionId: String,
            receivedAtElapsedMs: Long,
            rssi: Int,
            rawAdvertisement: ByteArray,
            radioAddress: String?
        )

        /**
         * reasonCode is one of the fixed strings in this class, or ANDROID_SCAN_FAILED_ followed
         * by the platform error code.
         */
        fun onScannerStatus(scanSessionId: String, reasonCode: String)
    }

    /**
     * start checks passive enforceability, then permission, then Bluetooth presence, and only then
     * the slot, so ALREADY_ACTIVE is returned only after those earlier checks pass.
     */
    enum class StartStatus {
        STARTED,
        ALREADY_ACTIVE,
        PASSIVE_MODE_NOT_ENFORCEABLE,
        PERMISSION_UNAVAILABLE,
        BLUETOOTH_UNAVAILABLE,
        START_FAILED
    }

    /**
     * Every ownership check compares instances with ===, never data-class equals, so a stale
     * holder never matches a newer scan.
     */
    private data class ActiveScan(
        val sessionId: String,
        val scanner: BluetoothLeScanner,
        val callback: ScanCallback,
        val stateReceiver: BroadcastReceiver,
        val allPhysicalLayers: Boolean
    )

    /**
     * Guards activeScan and the three flood-window fields below.
     */
    private val stateLock = Any()
    /**
     * Held around every result dispatch and every clearing of activeScan. Because it is taken
     * before stateLock, clearing waits for an in-flight dispatch, and no raw result is delivered
     * after stop has cleared the slot.
     */
    private val dispatchLock = Any()
    private var activeScan: ActiveScan? = null
    /**
     * Start of the current flood window in elapsedRealtime milliseconds; reset by start and
     * whenever a dispatch finds the window expired.
     */
    private var floodWindowStartMs = 0L
    /**
     * Counts results in the current window, including ones rejected later. floodReported limits
     * the flood status to one report per window.
     */
    private var callbackCount = 0
    private var floodReported = false

    /**
     * Returns a status rather than throwing, except for an invalid session ID, which throws
     * IllegalArgumentException. Platform objects are fetched and the candidate is built before the
     * slot is claimed, so a failing lookup leaves the slot untouched.
     */
    fun start(
        scanSessionId: String,
        allPhysicalLayers: Boolean = true
    ): StartStatus {
        requireSessionId(scanSessionId)
        if (!isPassiveScanEnforceable()) return StartStatus.PASSIVE_MODE_NOT_ENFORCEABLE
        if (!hasScanPermission()) return StartStatus.PERMISSION_UNAVAILABLE
        val manager = context.getSystemService(BluetoothManager::class.java)
            ?: return StartStatus.BLUETOOTH_UNAVAILABLE
        val adapter = manager.adapter ?: return StartStatus.BLUETOOTH_UNAVAILABLE
        // Reading bluetoothLeScanner may throw SecurityException; a null scanner maps to
        // BLUETOOTH_UNAVAILABLE.
        val scanner = try {
            adapter.bluetoothLeScanner
        } catch (_: SecurityException) {
            return StartStatus.PERMISSION_UNAVAILABLE
        } ?: return StartStatus.BLUETOOTH_UNAVAILABLE
        val callback = callbackFor(scanSessionId)
        val filters = listOf(remoteIdFilter())
        val settings = passiveScanSettings(allPhysicalLayers)
        val candidate = ActiveScan(
            sessionId = scanSessionId,
            scanner = scanner,
            callback = callback,
            stateReceiver = stateReceiverFor(scanSessionId, callback),
            allPhysicalLayers = allPhysicalLayers
        )

        // The slot is claimed and the flood counters are reset together, so the first dispatch of
        // this session sees a fresh window.
        synchronized(stateLock) {
            if (activeScan != null) return StartStatus.ALREADY_ACTIVE
            activeScan = candidate
            floodWindowStartMs = SystemClock.elapsedRealtime()
            callbackCount = 0
            floodReported = false
        }
        // The receiver is registered before isEnabled is checked and the scan is started, so an
        // adapter turn-off from this point on reaches onAdapterState and clears the slot.
        if (!registerStateReceiver(candidate)) {
            invalidate(candidate)
            return StartStatus.START_FAILED
        }
        // Every failure after the claim goes through invalidate. It frees the slot only if the
        // slot still holds this candidate, and it unregisters the receiver.
        if (!adapterIsOn(adapter)) {
            invalidate(candidate)
            return StartStatus.BLUETOOTH_UNAVAILABLE
        }

        try {
            scanner.startScan(filters, settings, callback)
        } catch (_: SecurityException) {
            invalidate(candidate)
            return StartStatus.PERMISSION_UNAVAILABLE
        } catch (_: RuntimeException) {
            invalidate(candidate)
            return StartStatus.START_FAILED
        }
        // onScanFailed, an adapter turn-off or stop may have cleared the slot while startScan ran.
        // That case stops the scan and the receiver that may have started after the clearing, and
        // reports START_FAILED.
        if (synchronized(stateLock) { activeScan === candidate }) return StartStatus.STARTED
        unregisterStateReceiver(candidate)
        try {
            scanner.stopScan(callback)
        } catch (_: RuntimeException) {
        }
        return StartStatus.START_FAILED
    }

    /**
     * Restarts the platform scan with a newly built filter and settings but the same callback, so
     * dispatchIfCurrent keeps accepting its results. The lookup takes only stateLock. An absent or
     * different session returns false with no side effects.
     */
    fun refresh(scanSessionId: String): Boolean {
        requireSessionId(scanSessionId)
        val activeScan = synchronized(stateLock) {
            val current = activeScan ?: return false
            if (current.sessionId != scanSessionId) return false
            current
        }
        try {
            activeScan.scanner.stopScan(activeScan.callback)
            activeScan.scanner.startScan(
                listOf(remoteIdFilter()),
                passiveScanSettings(activeScan.allPhysicalLayers),
                activeScan.callback
            )
        } catch (_: SecurityException) {
            // On failure the slot is freed and the listener gets SCAN_REFRESH_FAILED, so the
            // caller sees both a false return and the status.
            invalidate(activeScan)
            notifyStatus(scanSessionId, SCAN_REFRESH_FAILED)
            return false
        } catch (_: RuntimeException) {
            invalidate(activeScan)
            notifyStatus(scanSessionId, SCAN_REFRESH_FAILED)
            return false
        }
        // False if the session was replaced or ended while restarting. The scan restarted after
        // that end is stopped again.
        if (synchronized(stateLock) { this.activeScan === activeScan }) return true
        try {
            activeScan.scanner.stopScan(activeScan.callback)
        } catch (_: RuntimeException) {
        }
        return false
    }

    /**
     * Clears the slot under both locks, so any dispatch already running finishes first and later
     * results are ignored. The slot stays cleared even when stopScan throws; in that case the
     * false return comes with a status code.
     */
    fun stop(scanSessionId: String): Boolean {
        requireSessionId(scanSessionId)
        val activeScan = synchronized(dispatchLock) {
            synchronized(stateLock) {
                val current = activeScan ?: return false
                if (current.sessionId != scanSessionId) return false
                activeScan = null
                current
            }
        }
        unregisterStateReceiver(activeScan)
        return try {
            activeScan.scanner.stopScan(activeScan.callback)
            true
        } catch (_: SecurityException) {
            notifyStatus(scanSessionId, "PERMISSION_REVOKED_ON_STOP")
            false
        } catch (_: RuntimeException) {
            notifyStatus(scanSessionId, "TRANSPORT_STOP_FAILED")
            false
        }
    }

    /**
     * Each start gets its own callback object. That identity, not only the session ID, ties
     * results to the scan that created them.
     */
    private fun callbackFor(scanSessionId: String): ScanCallback =
        object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // passiveScanSettings requests only ALL_MATCHES, so other callback types are
                // dropped.
                if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) return
                dispatchIfCurrent(scanSessionId, this, result)
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>) {
                // Only the first MAX_CALLBACKS_PER_WINDOW + 1 (129) entries in list order are
                // kept, which is enough to pass the per-window cap and trigger the flood report;
                // the rest are dropped without being counted. The kept entries are then dispatched
                // in timestampNanos order.
                results.take(MAX_CALLBACKS_PER_WINDOW + 1)
                    .sortedBy { it.timestampNanos }
                    .forEach { dispatchIfCurrent(scanSessionId, this, it) }
            }

            // Ends the session only if this callback still owns the slot. For example, errorCode 2
            // is reported as ANDROID_SCAN_FAILED_2. The status is sent while dispatchLock is held.
            override fun onScanFailed(errorCode: Int) {
                synchronized(dispatchLock) {
                    val ended = synchronized(stateLock) {
                        val current = activeScan
                        if (current?.callback === this) {
                            activeScan = null
                            current
                        } else {
                            null
                        }
                    }
                    if (ended != null) {
                        unregisterStateReceiver(ended)
                        notifyStatus(scanSessionId, "ANDROID_SCAN_FAILED_$errorCode")
                    }
                }
            }
        }

    /**
     * Decides the outcome under stateLock by filling the locals below. It then unregisters and
     * calls the listener after stateLock is released, with dispatchLock still held. Each call
     * yields one status, one raw delivery or nothing.
     */
    private fun dispatchIfCurrent(
        scanSessionId: String,
        callback: ScanCallback,
        result: ScanResult
    ) {
        synchronized(dispatchLock) {
            var removed: ActiveScan? = null
            var status: String? = null
            var raw: ByteArray? = null
            var radioAddress: String? = null
            var receivedAtMs = 0L
            var rssi = 0
            synchronized(stateLock) {
                val current = activeScan ?: return
                // A matching session ID is not enough. A scan restarted with the same ID has a new
                // callback, so results from the old callback are dropped.
                if (current.sessionId != scanSessionId || current.callback !== callback) return
                // Permission is checked again for each result. On revocation the slot is cleared
                // and PERMISSION_REVOKED is reported, and no advertisement data is sent.
                if (!hasScanPermission()) {
                    removed = current
                    activeScan = null
                    status = "PERMISSION_REVOKED"
                    return@synchronized
                }
                val nowMs = SystemClock.elapsedRealtime()
                // Example: a window starts at 10_000 ms, and results up to 10_999 share it. The
                // 129th result in it exceeds 128 and is reported once, and later ones in the
                // window are dropped silently. A result at 11_000 starts a new window.
                if (nowMs - floodWindowStartMs >= FLOOD_WINDOW_MS) {
                    floodWindowStartMs = nowMs
                    callbackCount = 0
                    floodReported = false
                }
                // Counted before the truncation, size and timestamp checks, so rejected results
                // also use up the window's allowance.
                callbackCount += 1
                if (callbackCount > MAX_CALLBACKS_PER_WINDOW) {
                    if (!floodReported) {
                        floodReported = true
                        status = "RAW_BLE_FLOOD_LIMIT_EXCEEDED"
                    }
                    return@synchronized
                }
                // Reported for each truncated result, unlike the flood status, which is reported
                // once per window.
                if (result.dataStatus == ScanResult.DATA_TRUNCATED) {
                    status = "ADVERTISEMENT_DATA_TRUNCATED"
                    return@synchronized
                }
                // A missing scan record or byte array drops the result without a status.
                val scanRecord = result.scanRecord ?: return@synchronized
                val bytes = scanRecord.bytes ?: return@synchronized
                if (bytes.size > MAX_RAW_ADVERTISEMENT_BYTES) {
                    status = "RAW_BLE_ADVERTISEMENT_SIZE_LIMIT_EXCEEDED"
                    return@synchronized
                }
                if (result.timestampNanos < 0L) {
                    status = "SCAN_TIMESTAMP_INVALID"
                    return@synchronized
                }
                // Example: 6_001_000_000 ns becomes 6_001 ms. With nowMs at 5_000 that exceeds
                // 5_000 + 1_000 and is rejected. Past timestamps of any age pass.
                val timestampMs = result.timestampNanos / NANOS_PER_MILLISECOND
                if (timestampMs > nowMs + MAX_TIMESTAMP_FUTURE_SKEW_MS) {
                    status = "SCAN_TIMESTAMP_IN_FUTURE"
                    return@synchronized
                }
                // The listener gets its own array, and isRemoteIdAdvertisement reads that same
                // copy.
                val copied = bytes.copyOf()
                raw = copied
                receivedAtMs = timestampMs
                rssi = result.rssi
                radioAddress = if (
                    RemoteIdAdvertisement.isRemoteIdAdvertisement(copied)
                ) {
                    result.device?.address
                } else {
                    null
                }
            }
            removed?.let { unregisterStateReceiver(it) }
            status?.let { notifyStatus(scanSessionId, it) }
            raw?.let {
                notifyRaw(
                    scanSessionId,
                    receivedAtMs,
                    rssi,
                    it,
                    radioAddress
                )
            }
        }
    }

    /**
     * Clears the slot only if it still holds candidate, so a scan started afterwards is left
     * alone. The receiver is unregistered in either case.
     */
    private fun invalidate(candidate: ActiveScan) {
        synchronized(dispatchLock) {
            synchronized(stateLock) {
                if (activeScan === candidate) activeScan = null
            }
        }
        unregisterStateReceiver(candidate)
    }

    /**
     * Any RuntimeException from isEnabled is treated as the adapter being off.
     */
    private fun adapterIsOn(adapter: BluetoothAdapter): Boolean =
        try {
            adapter.isEnabled
        } catch (_: RuntimeException) {
            false
        }

    private fun stateReceiverFor(
        scanSessionId: String,
        callback: ScanCallback
    ): BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A missing EXTRA_STATE defaults to BluetoothAdapter.ERROR, which onAdapterState
                // treats like any other non-ON state and ends the scan.
                if (intent.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
                onAdapterState(
                    scanSessionId,
                    callback,
                    intent.getIntExtra(
                        BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR
                    )
                )
            }
        }

    /**
     * From TIRAMISU on, the receiver is registered as not exported; older releases use the
     * two-argument form. A RuntimeException during registration returns false.
     */
    private fun registerStateReceiver(candidate: ActiveScan): Boolean {
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(
                    candidate.stateReceiver,
                    filter,
                    Context.RECEIVER_NOT_EXPORTED
                )
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                context.registerReceiver(candidate.stateReceiver, filter)
            }
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    /**
     * The IllegalArgumentException thrown for a receiver that is not registered is ignored, so
     * repeated unregistering from the several clearing paths does not throw.
     */
    private fun unregisterStateReceiver(candidate: ActiveScan) {
        try {
            context.unregisterReceiver(candidate.stateReceiver)
        } catch (_: IllegalArgumentException) {
        }
    }

    private fun onAdapterState(
        scanSessionId: String,
        callback: ScanCallback,
        state: Int
    ) {
        // Every state other than STATE_ON ends the scan, including STATE_TURNING_OFF and ERROR, so
        // cleanup starts before the adapter is fully off.
        if (state == BluetoothAdapter.STATE_ON) return
        // A null result means another path has already cleared the slot or a newer scan owns it,
        // and nothing is done.
        val ended = synchronized(dispatchLock) {
            synchronized(stateLock) {
                val current = activeScan
                if (current?.callback === callback) {
                    activeScan = null
                    current
                } else {
                    null
                }
            }
        } ?: return
        unregisterStateReceiver(ended)
        try {
            ended.scanner.stopScan(ended.callback)
        } catch (_: RuntimeException) {
        }
        notifyStatus(scanSessionId, "BLUETOOTH_TURNED_OFF")
    }

    /**
     * Listener RuntimeExceptions are swallowed, so a throwing listener cannot abort stop, refresh
     * or the platform callbacks partway.
     */
    private fun notifyStatus(scanSessionId: String, reasonCode: String) {
        try {
            listener.onScannerStatus(scanSessionId, reasonCode)
        } catch (_: RuntimeException) {
        }
    }

    private fun notifyRaw(
        scanSessionId: String,
        receivedAtElapsedMs: Long,
        rssi: Int,
        rawAdvertisement: ByteArray,
        radioAddress: String?
    ) {
        try {
            listener.onRawAdvertisement(
                scanSessionId,
                receivedAtElapsedMs,
                rssi,
                rawAdvertisement,
                radioAddress
            )
        } catch (_: RuntimeException) {
        }
    }

    /**
     * Checked at start and again for every dispatched result. From S on, BLUETOOTH_SCAN is needed;
     * earlier releases check ACCESS_FINE_LOCATION.
     */
    private fun hasScanPermission(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.checkSelfPermission(android.Manifest.permission.BLUETOOTH_SCAN) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            context.checkSelfPermission(
                android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        }

    /**
     * Report delay 0 asks for each result as it arrives. setLegacy(false) admits extended
     * advertisements. allPhysicalLayers chooses all supported PHYs or 1M only. The passive scan
     * type sends no scan requests.
     */
    private fun passiveScanSettings(allPhysicalLayers: Boolean): ScanSettings =
        ScanSettings.Builder()
            .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
            .setLegacy(false)
            .setPhy(
                if (allPhysicalLayers) ScanSettings.PHY_LE_ALL_SUPPORTED
                else BluetoothDevice.PHY_LE_1M
            )
            .setReportDelay(0)
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setScanType(ScanSettings.SCAN_TYPE_PASSIVE)
            .build()

    /**
     * The 0xff mask covers only the first service-data byte under REMOTE_ID_SERVICE_UUID, so any
     * bytes may follow OPEN_DRONE_ID_APPLICATION_CODE.
     */
    private fun remoteIdFilter(): ScanFilter =
        ScanFilter.Builder()
            .setServiceData(
                REMOTE_ID_SERVICE_UUID,
                byteArrayOf(OPEN_DRONE_ID_APPLICATION_CODE),
                byteArrayOf(0xff.toByte())
            )
            .build()

    /**
     * Throws IllegalArgumentException with message SCAN_SESSION_ID_INVALID for an empty ID, one
     * longer than 4_096 characters, or one containing any ISO control character such as a newline.
     */
    private fun requireSessionId(scanSessionId: String) {
        require(scanSessionId.isNotEmpty()) { "SCAN_SESSION_ID_INVALID" }
        require(scanSessionId.length <= MAX_SESSION_ID_LENGTH) { "SCAN_SESSION_ID_INVALID" }
        require(scanSessionId.none { it.isISOControl() }) { "SCAN_SESSION_ID_INVALID" }
    }

    companion object {
        /**
         * Public reason code that refresh sends through onScannerStatus.
         */
        const val SCAN_REFRESH_FAILED = "SCAN_REFRESH_FAILED"

        // Service-data prefix that the scan filter matches exactly.
        private const val OPEN_DRONE_ID_APPLICATION_CODE: Byte = 0x0d

        private val REMOTE_ID_SERVICE_UUID: ParcelUuid =
            ParcelUuid(UUID.fromString("0000fffa-0000-1000-8000-00805f9b34fb"))

        // At most this many raw callbacks are admitted per flood window.
        private const val FLOOD_WINDOW_MS = 1_000L
        private const val MAX_CALLBACKS_PER_WINDOW = 128
        /**
         * Larger scan records are reported as RAW_BLE_ADVERTISEMENT_SIZE_LIMIT_EXCEEDED and
         * dropped.
         */
        private const val MAX_RAW_ADVERTISEMENT_BYTES = 512
        private const val MAX_SESSION_ID_LENGTH = 4_096
        private const val NANOS_PER_MILLISECOND = 1_000_000L
        /**
         * How far a result timestamp may lie ahead of elapsedRealtime before it is rejected.
         */
        private const val MAX_TIMESTAMP_FUTURE_SKEW_MS = 1_000L

        /**
         * Passive scanning counts as enforceable only on API 36 at full
         * SDK level 3_600_001 or later.
         */
        fun isPassiveScanEnforceable(): Boolean {
            // Returns false below BAKLAVA without touching the newer constants. The LinkageError
            // catch makes a runtime that lacks VERSION_CODES_FULL or SDK_INT_FULL return false.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) return false
            return try {
                SdkLevel.current() >= Build.VERSION_CODES_FULL.BAKLAVA_1
            } catch (_: LinkageError) {
                false
            }
        }
    }
}
