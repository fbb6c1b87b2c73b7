/*
 * Holds the risk package names that RiskSdk restores and syncs from the server, and finds which of
 * them are installed on this device.
 */
package app.risk

import android.content.Context
import java.util.concurrent.ConcurrentHashMap

object PackageRiskControl {
    val userRiskPackages: MutableSet<String> = ConcurrentHashMap.newKeySet()

    fun findRiskPackages(ctx: Context): List<String> {
        val pm = ctx.packageManager
        return userRiskPackages.filter { pkg -> runCatching { pm.getPackageInfo(pkg, 0); true }.getOrDefault(false) }
    }
}
