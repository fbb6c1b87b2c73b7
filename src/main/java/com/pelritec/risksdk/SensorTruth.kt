/*
 * Judges whether the accelerometer looks real by sampling it for a fixed window and checking the
 * variance of the acceleration magnitudes. probe registers a SensorSampler that fills a list
 * shared with a main-looper callback. After 1200 ms that callback unregisters the sampler, builds
 * the result, caches it with its time, reports any non-real result and then invokes the callback.
 * A missing sensor service or accelerometer short-circuits to a non-real result at once.
 */
package com.pelritec.risksdk

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Handler
import android.os.Looper

/**
 * 传感真实性检测：短时采样加速度模长，方差≈0 → 判"可疑/假传感"。
 */
class SensorTruth private constructor() {
    data class Result(val real: Boolean, val variance: Double, val samples: Int, val evidence: String)
    companion object { @JvmField val instance = SensorTruth() }

    /**
     * Holds the last result and the millisecond time it was stored; it is volatile so every thread
     * sees the latest write.
     */
    @Volatile private var lastResult: Pair<Long, Result>? = null

    /** 按 0x5a 异或还原字符。 */
    private fun decode(vararg codes: Int): String {
        val chars = CharArray(codes.size)
        for (i in codes.indices) chars[i] = (codes[i] xor 0x5a).toChar()
        return String(chars)
    }

    /** 采样约 1.2s 算方差；结果缓存 5 分钟。异步回调结果。 */
    fun probe(ctx: Context, cb: (Result) -> Unit) {
        // A cached result younger than 300000 ms goes straight to the callback, with no sampling.
        lastResult?.let { (t, r) -> if (System.currentTimeMillis() - t < 5 * 60 * 1000) { cb(r); return } }
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        if (sm == null || sensor == null) {
            val r = Result(false, -1.0, 0, decode(26042,21242,36933,24316,35835))
            lastResult = System.currentTimeMillis() to r; RiskSdk.report("sensor_fake", r.evidence); cb(r); return
        }
        val samples = ArrayList<Float>(120)
        val listener = SensorSampler(samples)
        runCatching { sm.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME) }
        Handler(Looper.getMainLooper()).postDelayed({
            runCatching { sm.unregisterListener(listener) }
            // Fewer than 30 samples yields a non-real result with variance -1 instead of a
            // computed value.
            val r: Result = if (samples.size < 30) Result(false, -1.0, samples.size, decode(37277,26733,20055,36329,114,126,33,44,59,54,47,63,41,116,41,51,32,63,39,28899,115)) else {
                val mean = samples.average()
                // This is the population variance. For example, magnitudes 9.8, 9.8 and 9.8 give
                // 0, which counts as fake, because only values above 1e-6 pass.
                val varianceVal = samples.map { (it - mean) * (it - mean) }.average()
                val real = varianceVal > 1e-6   // 方差≈0 视为假传感
                Result(real, varianceVal,samples.size, if (real) decode(20346,24901,22066,22064,22698,27449,24162) else decode(21242,36933,24316,26083,23988,127,116,98,60,8722,106,65362,27425,30382,32485,65366,27259,25221,22066,117,20171,25105,26464,29219,24539,65363).format(varianceVal))
            }
            lastResult = System.currentTimeMillis() to r
            if (!r.real) RiskSdk.report("sensor_fake", r.evidence)
            cb(r)
        }, 1200)
    }
}
