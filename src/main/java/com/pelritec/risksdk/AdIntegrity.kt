/*
 * Judges ad events for RiskSdk: how long a rewarded placement was really shown, whether a click
 * came from a finger on the screen, and which views of a tree are ad views. Failed exposures and
 * clicks are reported; the verdicts carry a pass flag, a 0-100 confidence and the reasons.
 */
package com.pelritec.risksdk

import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyCharacterMap
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.risk.AdViewScanner
import java.util.concurrent.ConcurrentHashMap

object AdIntegrity {

    data class ViewVerdict(val ok: Boolean, val confidence: Int, val reasons: List<String>)

    data class ClickVerdict(val ok: Boolean, val confidence: Int, val reasons: List<String>)

    // placement → uptime ms at which its exposure began
    val placementStartTimes = ConcurrentHashMap<String, Long>()

    fun verifyReward(placementId: String, minMs: Long): ViewVerdict {
        val start = placementStartTimes.remove(placementId)
        val reasons = mutableListOf<String>()
        var conf = 100
        if (start == null) {
            conf = 0; reasons += "no_begin"
        } else {
            val shownMs = SystemClock.uptimeMillis() - start
            if (shownMs < minMs) { conf = 30; reasons += "shown ${shownMs}ms < ${minMs}ms" }
        }
        val ok = reasons.isEmpty()
        if (!ok) RiskSdk.report("ad_exposure_short", "$placementId:" + reasons.joinToString(";"))
        return ViewVerdict(ok, conf, reasons)
    }

    fun analyzeClick(event: MotionEvent?): ClickVerdict {
        val reasons = mutableListOf<String>()
        if (event == null) {
            reasons += "no_event"
        } else {
            if (event.getToolType(0) != MotionEvent.TOOL_TYPE_FINGER) reasons += "tool_type=${event.getToolType(0)}"
            if (!event.isFromSource(InputDevice.SOURCE_TOUCHSCREEN)) reasons += "source=${event.source}"
            if (event.pressure == 0f && event.size == 0f) reasons += "zero_pressure_size"
            // injected events carry the virtual keyboard's device id
            if (event.deviceId == KeyCharacterMap.VIRTUAL_KEYBOARD) reasons += "injected_device"
        }
        val ok = reasons.isEmpty()
        if (!ok) RiskSdk.report("ad_click_fake", reasons.joinToString(";"))
        return ClickVerdict(ok, (100 - 40 * reasons.size).coerceAtLeast(0), reasons)
    }

    fun collectAdViews(root: View, out: MutableList<View>) {
        val cls = root.javaClass
        if (AdViewScanner.adSdkPackages.any { cls.name.startsWith(it) } || cls.simpleName.contains("AdView")) out += root
        else if (root is ViewGroup) for (i in 0 until root.childCount) collectAdViews(root.getChildAt(i), out)
    }
}
