/*
 * Appends the magnitude sqrt(x²+y²+z²) of each event to a caller-owned list, stopping at 120
 * entries and dropping any later events.
 */
package com.pelritec.risksdk

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import kotlin.math.sqrt

/** 加速度采样（取 xyz 模长累积，限 120 点），采样窗结束后算方差。 */
class SensorSampler(private val out: ArrayList<Float>) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        val v = e.values
        val mag = sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2])
        if (out.size < 120) out.add(mag)
    }
    override fun onAccuracyChanged(s: Sensor?, a: Int) = Unit
}
