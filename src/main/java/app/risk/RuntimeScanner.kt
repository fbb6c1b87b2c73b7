/*
 * State of RiskSdk.startWatchdog: the one-shot scanned flag and the main-looper handler that runs
 * the delayed ScanTask.
 */
package app.risk

import android.os.Handler
import android.os.Looper

object RuntimeScanner {
    @Volatile var scanned = false
    val handler = Handler(Looper.getMainLooper())
}
