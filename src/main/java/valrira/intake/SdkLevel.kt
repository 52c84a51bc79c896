/*
 * Gives one comparable SDK level: SDK_INT times 100_000 below BAKLAVA (35 gives 3_500_000),
 * otherwise SDK_INT_FULL.
 */
package valrira.intake

import android.os.Build

internal object SdkLevel {
    fun current(): Int =
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.BAKLAVA) {
            Build.VERSION.SDK_INT * 100_000
        } else {
            Build.VERSION.SDK_INT_FULL
        }
}
