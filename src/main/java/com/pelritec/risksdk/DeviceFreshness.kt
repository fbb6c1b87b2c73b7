/*
 * Scores how freshly set up or reset the device looks by adding fixed points from five local
 * checks, each also adding a decoded evidence text. A total of 40 or more marks the device suspect
 * and is reported through RiskSdk before the verdict returns.
 */
package com.pelritec.risksdk

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.os.SystemClock
import android.provider.MediaStore

/**
 * 新机 / 现场还原 判定。
 *
 * 只报可疑值（≥40 才上报详单），本地亦可见。
 */
object DeviceFreshness {

    data class Verdict(val suspect: Boolean, val score: Int, val evidence: List<String>)

    fun assess(context: Context): Verdict {
        var score = 0
        val evidence = ArrayList<String>()

        // 已安装应用数极低（1..24）
        val pkgCount = runCatching { context.packageManager.getInstalledPackages(0).size }.getOrDefault(-1)
        if (pkgCount in 1..24) {
            score += 25; evidence.add(decode(intArrayOf(21429,35227,24270,30066,20127,126,33,59,42,42,25,53,47,52,46,39,20080)))
        }
        // 数据分区可用空间占比 >92%
        runCatching {
            val st = StatFs(Environment.getDataDirectory().path)
            val total = st.blockCountLong * st.blockSizeLong
            val avail = st.availableBlocksLong * st.blockSizeLong
            // total > 0 guards the division when the partition reports no blocks.
            if (total > 0 && avail.toDouble() / total > 0.92) {
                score += 20; evidence.add(decode(intArrayOf(25898,25396,30338,31264,38312,126,33,114,60,40,63,63,8,59,46,51,53,122,112,122,107,106,106,115,116,46,53,19,52,46,114,115,39,127,65362,26090,37271,32564,29219,24539,65363)))
            }
        }
        // 本应用首次安装不足 10 分钟
        runCatching {
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // Whole minutes by integer division, so 9 min 59 s counts as 9 and still scores.
            if ((System.currentTimeMillis() - info.firstInstallTime) / 60_000L < 10) {
                score += 15; evidence.add(decode(intArrayOf(27,42,42,23507,34975,20127,126,33,59,61,63,23,51,52,39,21084,38085)))
            }
        }
        // 开机不足 30 分钟，且已有其它特征
        if (SystemClock.elapsedRealtime() / 60_000L < 30 && score > 0) {
            // Must follow the first three checks, since score > 0 means one of them fired; the
            // later media check cannot enable this.
            score += 10; evidence.add(decode(intArrayOf(24410,26464,20127,126,33,47,42,23,51,52,39,21084,38085)))
        }
        // 相册媒体库为空，且应用数极低
        runCatching {
            val cur = context.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media._ID), null, null, null)
            // A null cursor gives -1, so an unavailable query is not treated as an empty library.
            val n = cur?.count ?: -1; cur?.close()
            if (n == 0 && pkgCount in 1..24) {
                score += 15; evidence.add(decode(intArrayOf(30370,20950,20064,31264)))
            }
        }

        /**
         * For example, few apps (25) plus a recent install (15) reaches exactly 40 and is
         * reported.
         */
        val sus = score >= 40
        if (sus) RiskSdk.report("fresh_device", evidence.joinToString(";"))
        return Verdict(sus, score.coerceAtMost(100), evidence)
    }

    /**
     * Each int is XORed with 0x5A and taken as one UTF-16 char.
     */
    private fun decode(v: IntArray): String = CharArray(v.size) { i -> (v[i] xor 0x5A).toChar() }.concatToString()
}
