/*
 * Scores how script-like recent touches are. Each ACTION_DOWN is added to a window of the last 60
 * taps, and then checkAndReport reruns verdict. verdict combines interval regularity, position
 * spread and constant pressure/size, and the first positive verdict is reported.
 */
package com.pelritec.risksdk

import android.view.MotionEvent
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * 行为检测：采集按下时间戳（间隔变异）/按压力度与大小/坐标抖动。
 * 脚本回放→间隔变异极低、坐标极稳、压力常数。
 * 近期触点的"脚本特征"得分达标 → 上报风险（只报一次）。
 */
class TouchBehavior(private val scene: String = "default") {
    data class Tap(val at: Long, val pressure: Float, val size: Float, val x: Float, val y: Float)

    private val taps = ArrayList<Tap>()           // 最近 60 点
    /**
     * Set after the first report and never cleared in this class, so each instance reports at most
     * once.
     */
    private var reported = false

    /** 只记 DOWN 采样。 */
    fun onTouch(ev: MotionEvent) {
        if (ev.actionMasked != MotionEvent.ACTION_DOWN) return
        taps.add(Tap(System.currentTimeMillis(), ev.pressure, ev.size, ev.x, ev.y))
        if (taps.size > 60) taps.removeAt(0)
        checkAndReport()
    }

    /** 点击间隔的变异系数（cv）；样本不足时返回 null。 */
    fun intervalCv(): Float? {
        if (taps.size < 8) return null
        val rawDts = taps.zipWithNext { a, b -> (b.at - a.at).toFloat() }
        // Gaps outside 50 to 10000 ms are dropped, so a long pause does not inflate the spread; at
        // least 7 gaps must remain.
        val dts = rawDts.filter { it in 50f..10000f }
        if (dts.size < 7) return null
        val mean = dts.average().toFloat()
        if (mean <= 0f) return null
        // Population standard deviation divided by the mean; for example, gaps of 100, 100 and 100
        // ms give 0.
        val sd = sqrt(dts.map { (it - mean).pow(2) }.average()).toFloat()
        return sd / mean   // 变异系数：脚本回放≈0
    }

    fun pressureConstant(): Boolean? {
        if (taps.size < 8) return null
        // True only when every tap in the window shares one pressure value and one size value.
        return taps.map { it.pressure }.distinct().size <= 1 && taps.map { it.size }.distinct().size <= 1
    }

    fun positionJitter(): Float? {
        if (taps.size < 8) return null
        val xs = taps.map { it.x }; val ys = taps.map { it.y }
        val rx = xs.maxOrNull()!! - xs.minOrNull()!!
        val ry = ys.maxOrNull()!! - ys.minOrNull()!!
        // Returns the larger of the x and y ranges, so taps that all fall within a 1-unit box give
        // at most 1.
        return maxOf(rx, ry)
    }

    /** 综合判定：脚本特征得分≥3 返回 true（像脚本）；样本不足返回 null。 */
    fun verdict(): Boolean? {
        val cv = intervalCv() ?: return null
        val jitter = positionJitter() ?: return null
        val pc = pressureConstant() ?: return null
        var scriptLike = 0
        // Regular timing and a tight position each add 2, and constant pressure adds 1. For
        // example, cv 0.02 with jitter 5 and constant pressure scores 3, which counts as
        // script-like.
        if (cv < 0.05f) scriptLike += 2  // 间隔变异极低
        if (pc) scriptLike++             // 压力/大小常数
        if (jitter < 2f) scriptLike += 2 // 坐标极稳
        return scriptLike >= 3
    }

    private fun checkAndReport() {
        // Waits for 12 taps, more than the 8 the metrics need, before judging.
        if (reported || taps.size < 12) return
        if (verdict() == true) {
            reported = true
            RiskSdk.report("behavior", "scene:$scene taps:${taps.size} cv:${"%.3f".format(intervalCv()!!)} jitter:${"%.1f".format(positionJitter())} pressure_const:${pressureConstant()}")
        }
    }
}
