/*
 * Starts SensorTruth's accelerometer probe and answers with the last finished result's real flag;
 * null while no probe has finished.
 */
package app.risk

import android.content.Context
import com.pelritec.risksdk.SensorTruth

object MotionSensorCheck {
    @Volatile private var lastReal: Boolean? = null

    fun isMotionDetected(ctx: Context): Boolean? {
        SensorTruth.instance.probe(ctx) { lastReal = it.real }
        return lastReal
    }
}
