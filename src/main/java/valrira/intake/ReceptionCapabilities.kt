package valrira.intake

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/**
 * Was dieses Geraet grundsaetzlich kann, einmal gelesen: Android-Version,
 * ob der passive Scan erzwungen werden kann, Bluetooth LE mit Extended
 * Advertising und Coded PHY sowie Wi-Fi Aware.
 *
 * Werte, die sich nicht ermitteln lassen, bleiben `null` bzw. "nicht vorhanden".
 */
data class ReceptionCapabilities(
    val androidRelease: String,
    val sdkFull: String,
    val passiveScanEnforceable: Boolean,
    val bluetoothLe: Boolean,
    val extendedAdvertising: Boolean?,
    val codedPhy: Boolean?,
    val wifiAware: Boolean,
) {
    companion object {
        fun read(context: Context): ReceptionCapabilities {
            val pm = context.packageManager
            val adapter = try {
                context.getSystemService(BluetoothManager::class.java)?.adapter
            } catch (e: RuntimeException) { null } // ohne BT-Berechtigung: kein Adapter, kein Absturz
            return ReceptionCapabilities(
                androidRelease = Build.VERSION.RELEASE ?: "?",
                // SDK_INT_FULL exists only on newer platforms. On an older runtime, reading the
                // missing field throws a LinkageError, so the text "nicht vorhanden" is stored
                // instead.
                sdkFull = try { "${Build.VERSION.SDK_INT_FULL}" } catch (e: LinkageError) { "nicht vorhanden" },
                passiveScanEnforceable = AndroidBleScanner.isPassiveScanEnforceable(),
                bluetoothLe = pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE),
                extendedAdvertising = try { adapter?.isLeExtendedAdvertisingSupported } catch (e: RuntimeException) { null },
                codedPhy = try { adapter?.isLeCodedPhySupported } catch (e: RuntimeException) { null },
                wifiAware = pm.hasSystemFeature(PackageManager.FEATURE_WIFI_AWARE),
            )
        }
    }
}
