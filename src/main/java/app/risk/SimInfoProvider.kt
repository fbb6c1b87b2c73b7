/*
 * Reads the SIM slots through TelephonyManager. inserted counts the slots whose SIM is ready;
 * uncertain is set when TelephonyManager is missing or throws or a slot's state can't be told, so
 * that callers never take a failed read for an empty device.
 */
package app.risk

import android.content.Context
import android.content.pm.PackageManager
import android.telephony.TelephonyManager

object SimInfoProvider {

    data class SimInfo(val inserted: Int, val slots: Int, val hasTelephony: Boolean, val uncertain: Boolean)

    fun getSimInfo(ctx: Context): SimInfo {
        val hasTelephony = runCatching {
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        }.getOrDefault(false)
        val tm = ctx.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            ?: return SimInfo(0, 0, hasTelephony, true)
        return try {
            @Suppress("DEPRECATION")
            val slots = tm.phoneCount
            var inserted = 0
            var uncertain = false
            for (slot in 0 until slots) {
                when (tm.getSimState(slot)) {
                    TelephonyManager.SIM_STATE_READY -> inserted++
                    TelephonyManager.SIM_STATE_UNKNOWN, TelephonyManager.SIM_STATE_NOT_READY -> uncertain = true
                }
            }
            SimInfo(inserted, slots, hasTelephony, uncertain)
        } catch (e: Throwable) {
            SimInfo(0, 0, hasTelephony, true)
        }
    }

    fun isSimAbsent(ctx: Context): Boolean = getSimInfo(ctx).let { !it.uncertain && it.inserted == 0 }
}
