/*
 * Gathers the emulator score, SIM, telephony and sensor signals into one report. Its "__verdict" is
 * "emulator" for a score of 60 or more, else "cloud" for a device with no SIM that lacks telephony
 * or has fewer than 4 sensors, else "real".
 */
package app.risk

import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import com.pelritec.risksdk.RiskSdk

object EnvRiskScorer {
    fun buildReport(ctx: Context): Map<String, String> {
        val score = RiskSdk.emulatorScore(ctx)
        val noSim = SimInfoProvider.isSimAbsent(ctx)
        val telephony = runCatching {
            ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)
        }.getOrDefault(false)
        val sensors = runCatching {
            (ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager).getSensorList(Sensor.TYPE_ALL).size
        }.getOrDefault(0)
        val verdict = when {
            score >= 60 -> "emulator"
            noSim && (!telephony || sensors < 4) -> "cloud"
            else -> "real"
        }
        return linkedMapOf(
            "emulator_score" to score.toString(),
            "no_sim" to noSim.toString(),
            "telephony" to telephony.toString(),
            "sensors" to sensors.toString(),
            "__verdict" to verdict,
        )
    }
}
