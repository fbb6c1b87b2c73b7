/*
 * Reads per-module on/off flags from a JSON object stored under "feat_switches" in PrefStore.sp. A
 * module counts as enabled unless its stored value is a number other than 1. The object also holds
 * a fixed table that pairs module keys with labels built by XorDecoder.decode.
 */
package app.risk

import org.json.JSONObject

/** 模块开关：读取 feat_switches 配置, 缺省或解析失败时视为开启 */
object FeatureSwitches {
    /**
     * A missing or empty preference, malformed JSON, or an absent key all give true. For example,
     * {"net":0} turns off only "net", and {"net":2} also turns it off because only exactly 1
     * counts as on.
     */
    fun isEnabled(key: String): Boolean {
        val json = PrefStore.sp.getString("feat_switches", "") ?: ""
        if (json.isEmpty()) return true
        return runCatching { JSONObject(json).optInt(key, 1) == 1 }.getOrDefault(true)
    }

    /**
     * The table is built once, when the object is first initialised. Some keys and every label
     * come from XorDecoder.decode calls that run at that point.
     */
    private val pairs: List<Pair<String, String>> = listOf(
        "native_scan" to XorDecoder.decode(intArrayOf(20, 59, 46, 51, 44, 63, 122, 20959, 26722, 25137, 25493)),
        XorDecoder.decode(intArrayOf(60, 40, 51, 62, 59)) to XorDecoder.decode(intArrayOf(28, 40, 51, 62, 59, 117, 27826, 20799, 26778, 27921)),
        XorDecoder.decode(intArrayOf(34, 42, 53, 41, 63, 62)) to XorDecoder.decode(intArrayOf(2, 42, 53, 41, 63, 62, 117, 18, 53, 53, 49, 26652, 26604)),
        XorDecoder.decode(intArrayOf(55, 59, 61, 51, 41, 49)) to XorDecoder.decode(intArrayOf(8, 53, 53, 46, 117, 23, 59, 61, 51, 41, 49, 26778, 27921)),
        "riskapp" to XorDecoder.decode(intArrayOf(39060, 38451, 24270, 30066, 35740, 21105)),
        "integrity" to XorDecoder.decode(intArrayOf(25955, 26464, 25254, 34975, 26778, 27921)),
        "emulator" to XorDecoder.decode(intArrayOf(27259, 25221, 22066, 117, 20171, 25105, 26464)),
        "net" to XorDecoder.decode(intArrayOf(12, 10, 20, 117, 20153, 29788, 117, 32523, 32390, 36928, 36873)),
        "behavior" to XorDecoder.decode(intArrayOf(34838, 20064, 117, 35260, 25597, 21084, 26570)),
        "applist" to XorDecoder.decode(intArrayOf(24270, 30066, 21069, 34866, 37277, 38556)),
        "harden" to XorDecoder.decode(intArrayOf(29685, 22745, 30774, 21324, 114, 9, 31, 22, 51, 52, 47, 34, 117, 60, 62, 117, 20931, 27921, 35727, 115)),
        "apiguard" to XorDecoder.decode(intArrayOf(27, 10, 19, 26486, 20233, 26747, 39638)),
        "sensor" to XorDecoder.decode(intArrayOf(20346, 24901, 22066, 30533, 23492, 24701)),
        "fresh" to XorDecoder.decode(intArrayOf(28255, 26464, 23190, 30155)),
        "space" to XorDecoder.decode(intArrayOf(22848, 24410, 117, 38602, 31131, 31264, 38318)),
        "adsniffer" to XorDecoder.decode(intArrayOf(24101, 21520, 32122, 26378, 21919, 25592)),
    )
}
