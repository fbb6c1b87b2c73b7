/*
 * The watchdog's delayed scan: runs RiskScanner2 on a worker thread and reports each hit.
 */
package app.risk

import com.pelritec.risksdk.RiskSdk

class ScanTask : Runnable {
    override fun run() {
        Thread {
            RiskScanner2.collectHits(RiskSdk.ctx()).forEach { RiskSdk.report(it.type, it.detail) }
        }.start()
    }
}
