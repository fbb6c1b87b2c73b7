/*
 * Builds a three-state device posture: whether the bootloader is unlocked, whether the device is
 * rooted, and whether a hook or debugging framework is present. assess runs three checks in a
 * fixed order, and all of them append to one shared evidence list. Each check returns a Tri, and
 * Posture bundles the three results with that list. Order matters because checkBootIntegrity and
 * checkRootArtifacts both test whether the list is empty, so entries left by an earlier check
 * affect a later one. System properties are read by reflection, and an unreadable property comes
 * back as an empty string.
 */
package com.pelritec.risksdk

import android.content.Context
import android.os.Build
import app.risk.XorDecoder
import java.io.File

/**
 * 设备姿态（越狱/Root）三态检测：isBLUnlocked / isRooted / isFramework。
 * 每项 YES=发现迹象 / NO=明确安全 / UNKNOWN=不可判定（权限/不可见）。
 */
object PostureInspector {

    /**
     * UNKNOWN covers the case where a fact could not be determined, so it must not be read as NO.
     */
    enum class Tri { YES, NO, UNKNOWN }

    /**
     * evidence is the same list instance that assess filled, so it holds the entries from all
     * three checks in the order they ran.
     */
    data class Posture(
        val blUnlocked: Tri,   // isBLUnlocked：Bootloader 已解锁
        val rooted: Tri,       // isRooted：取得 Root 权限
        val framework: Tri,    // isFramework：检测到 Hook/调试框架
        val evidence: List<String>
    ) {
        /**
         * Only YES counts here, so a posture made entirely of UNKNOWN results returns false.
         */
        fun anyYes(): Boolean = blUnlocked == Tri.YES || rooted == Tri.YES || framework == Tri.YES
        /** 紧凑描述 */
        fun toDetail(): String {
            // Converts each state to the lowercase word used in the detail string; the `when`
            // covers every enum value, so no fallback branch is needed.
            fun s(t: Tri) = when (t) { Tri.YES -> "yes"; Tri.NO -> "no"; Tri.UNKNOWN -> "unknown" }
            return "{\"bl\":\"${s(blUnlocked)}\",StrX.dec(intArrayOf(40,53,53,46)):StrX.dec(intArrayOf(126,33,46,114,40,53,53,46,63,62,115,39)),\"framework\":\"${s(framework)}\",\"evidence\":\"${evidence.joinToString(";").take(300)}\"}"
        }
    }

    /**
     * Runs boot, then root, then framework. Changing this order changes the evidence that each
     * later emptiness test sees.
     */
    fun assess(ctx: Context): Posture {
        val ev = mutableListOf<String>()
        val bl = checkBootIntegrity(ev)
        val rooted = checkRootArtifacts(ev)
        val fw = checkFrameworkHooks(ctx, ev)
        return Posture(bl, rooted, fw, ev)
    }

    // ---------- 1. Bootloader 解锁 ----------
    fun checkBootIntegrity(ev: MutableList<String>): Tri {
        // Both properties read as an empty string when reflection fails or the key is absent, and
        // later branches treat an empty string as "not readable".
        val flashLocked = getSystemProperty("ro.boot.flash.locked")
        val verifiedBoot = getSystemProperty("ro.boot.verifiedbootstate")
        // 硬证据：bootloader 明确解锁
        if (flashLocked == "0") { ev.add("ro.boot.flash.locked=0"); return Tri.YES }
        // Any readable boot state other than green, such as orange, counts as hard evidence and
        // returns YES immediately.
        if (verifiedBoot.isNotEmpty() && verifiedBoot != "green") { ev.add("verifiedbootstate=$verifiedBoot"); return Tri.YES }
        // 侧证（不足以单独定论，但记入）
        Build.TAGS?.let { if (it.contains("test-keys")) ev.add("build.tags=test-keys") }
        // The checks from here down only add evidence and never return. Any entry they add stops
        // the final fallback from giving NO.
        if (getSystemProperty("ro.debuggable") == "1") ev.add("ro.debuggable=1")
        val adbRoot = getSystemProperty(StrX.dec(intArrayOf(41,63,40,44,51,57,63,116,59,62,56,116,40,53,53,46))); if (adbRoot == "1") ev.add("adb.root=1")
        val buildType = getSystemProperty("ro.build.type")
        // Worked cases for the remaining returns. flash.locked=1 with state green gives NO even
        // when side evidence exists. Both properties empty gives UNKNOWN. flash.locked=1 with
        // state yellow never reaches this point, because the state check above returns YES first.
        if (buildType == "userdebug" || buildType == "eng") ev.add("build.type=$buildType")
        // 读到了锁定证据 → 真 NO
        if (flashLocked == "1" && (verifiedBoot.isEmpty() || verifiedBoot == "green")) return Tri.NO
        // 关键属性可读且无任何侧证 → NO；否则 UNKNOWN
        return if ((flashLocked.isNotEmpty() || verifiedBoot.isNotEmpty()) && ev.isEmpty()) Tri.NO else Tri.UNKNOWN
    }

    // ---------- 2. Root 权限 ----------
    // su 二进制候选路径（XOR 编码），仅做 File 存在性检测
    @JvmField
    val suPaths = listOf(
        XorDecoder.dec(intArrayOf(117,41,35,41,46,63,55,117,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,41,35,41,46,63,55,117,34,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,41,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,41,35,41,46,63,55,117,41,62,117,34,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,41,35,41,46,63,55,117,56,51,52,117,60,59,51,54,41,59,60,63,117,41,47)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,54,53,57,59,54,117,34,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,54,53,57,59,54,117,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,54,53,57,59,54,117,41,47)),
        XorDecoder.dec(intArrayOf(117,41,47,117,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,41,35,41,46,63,55,117,41,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,44,63,52,62,53,40,117,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,44,63,52,62,53,40,117,34,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,53,62,55,117,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,42,40,53,62,47,57,46,117,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,49,41,47,117,56,51,52,117,41,47)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,49,41,47,62)),
        XorDecoder.dec(intArrayOf(117,41,35,41,46,63,55,117,56,51,52,117,49,63,40,52,63,54,41,47))
    )
    /**
     * Combines four signals: su files on disk, a working su, and two directory traces. Unlike the
     * framework check, this check can return UNKNOWN.
     */
    fun checkRootArtifacts(ev: MutableList<String>): Tri {
        // 1) su 二进制文件存在（File 存在性）
        val present = suPaths.filter { runCatching { File(it).exists() }.getOrDefault(false) }
        // 2) su 能提权执行 → 真 Root
        val suOk = runCatching {
            // If no su binary can be launched, exec throws and the runCatching makes suOk false.
            // Otherwise the output is read to its end and counts only if it contains uid=0.
            Runtime.getRuntime().exec(arrayOf("su", "-c", "id"))
                .let { p -> p.inputStream.use { it.readBytes().toString(Charsets.UTF_8).contains("uid=0") } }
        }.getOrDefault(false)
        // 3) 特征目录存在
        val debugRw = runCatching { File(StrX.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,55,59,61,51,41,49))).exists() }.getOrDefault(false)
        // 4) KernelSU 痕迹
        val kernelSu = runCatching { File(StrX.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,49,41,47))).exists() }.getOrDefault(false)

        // At most three matching paths are recorded, which keeps the evidence string short.
        if (present.isNotEmpty()) ev.add("su文件:${present.take(3).joinToString(",")}")
        if (suOk) ev.add(StrX.dec(intArrayOf(41,47,21429,25149,34838,114,47,51,62,103,106,115)))
        if (debugRw) ev.add(StrX.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,55,59,61,51,41,49)))
        if (kernelSu) ev.add(StrX.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,49,41,47)) + "(KernelSU)")
        // 判定：su 能提权，或 su 文件与特征痕迹同时存在 → 真 Root；否则有任何证据即 UNKNOWN
        // test-keys(TAGS) 仅作辅证，必须有 su 文件才报 YES
        return when {
            // A file hit alone is not enough for YES. It also needs one of the directory traces or
            // test-keys in Build.TAGS. A null TAGS compares as not equal to true.
            suOk || (present.isNotEmpty() && (debugRw || kernelSu)) || (present.isNotEmpty() && Build.TAGS?.contains("test-keys") == true) -> Tri.YES
            // When called from assess, the list already holds any boot-check evidence, so a device
            // with side evidence can only get UNKNOWN here, never NO.
            ev.isEmpty() -> Tri.NO
            else -> Tri.UNKNOWN
        }
    }

    // ---------- 3. 框架/Hook ----------
    // 落盘指纹路径 → 显示名（XOR 编码）
    @JvmField
    val rootFilePaths = mapOf(
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,40,51,40,47)) to XorDecoder.dec(intArrayOf(8,51,40,47)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,32,35,61,51,41,49,41,47)) to XorDecoder.dec(intArrayOf(0,35,61,51,41,49,9,15)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,55,53,62,47,54,63,41,117,32,35,61,51,41,49,5,54,41,42,53,41,63,62)) to XorDecoder.dec(intArrayOf(0,35,61,51,41,49,119,22,9,10,53,41,63,62)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,59,62,56,117,54,41,42,62)) to XorDecoder.dec(intArrayOf(22,9,10,53,41,63,62,36746,34838,26028)),
        XorDecoder.dec(intArrayOf(117,62,59,46,59,117,55,51,41,57,117,40,51,40,47)) to XorDecoder.dec(intArrayOf(8,51,40,47,26045,29202)),
        XorDecoder.dec(intArrayOf(117,41,35,41,46,63,55,117,60,40,59,55,63,45,53,40,49,117,2,42,53,41,63,62,24,40,51,62,61,63,116,48,59,40)) to XorDecoder.dec(intArrayOf(2,42,53,41,63,62,26967,20799,31905,32389))
    )
    // 包名（XOR 编码）→ 显示名；已安装即命中
    @JvmField
    val rootAppPackages = mapOf(
        XorDecoder.dec(intArrayOf(53,40,61,116,54,41,42,53,41,63,62,116,62,59,63,55,53,52)) to XorDecoder.dec(intArrayOf(22,9,10,53,41,63,62,23506,25342)),
        XorDecoder.dec(intArrayOf(53,40,61,116,54,41,42,53,41,63,62,116,55,59,52,59,61,63,40)) to XorDecoder.dec(intArrayOf(22,9,10,53,41,63,62)),
        XorDecoder.dec(intArrayOf(62,63,116,40,53,56,44,116,59,52,62,40,53,51,62,116,34,42,53,41,63,62,116,51,52,41,46,59,54,54,63,40)) to XorDecoder.dec(intArrayOf(2,42,53,41,63,62,23507,34975,22066)),
        XorDecoder.dec(intArrayOf(53,40,61,116,55,63,53,45,57,59,46,116,63,62,34,42,53,41,63,62,116,55,59,52,59,61,63,40)) to XorDecoder.dec(intArrayOf(31,62,2,42,53,41,63,62)),
        XorDecoder.dec(intArrayOf(55,63,116,45,63,51,41,50,47,116,63,34,42)) to XorDecoder.dec(intArrayOf(22896,26587))
    )

    /**
     * Unlike the other checks, this one returns only YES or NO: any single hit gives YES, and it
     * never returns UNKNOWN.
     */
    fun checkFrameworkHooks(ctx: Context, ev: MutableList<String>): Tri {
        // 1) 落盘指纹盘点
        val files = rootFilePaths.keys.filter { runCatching { File(it).exists() }.getOrDefault(false) }
            .map { "$it(${rootFilePaths[it]})" }
        // 1b) 管理器安装命中（getPackageInfo）
        val pm = ctx.packageManager
        // getPackageInfo throws for a package that is not installed, and that exception becomes
        // false. A successful lookup returns true. Each hit is shown as display name followed by
        // the package name.
        val mgrs = rootAppPackages.keys.filter { runCatching { pm.getPackageInfo(it, 0); true }.getOrDefault(false) }
            .map { "${rootAppPackages[it]}($it)" }
        // Copied into a mutable list so that the class-load hit and the stack-trace hit can be
        // appended after it.
        val hits = (files + mgrs).toMutableList()
        // 2) 加载侦测（仅 Class.forName）
        val xposed = runCatching { Class.forName(StrX.dec(intArrayOf(62,63,116,40,53,56,44,116,59,52,62,40,53,51,62,116,34,42,53,41,63,62,116,2,42,53,41,63,62,24,40,51,62,61,63))); true }.getOrDefault(false)
        // Class.forName succeeding means the named class is visible to this app's class loader.
        if (xposed) hits.add(StrX.dec(intArrayOf(2,42,53,41,63,62,24,40,51,62,61,63,31777,23976,21242,36647)))
        // 3) 调用栈侦测：栈中类名含特征串即命中
        val stackHook = runCatching {
            // A new Throwable captures the current thread's call chain, so the check finds a
            // matching frame only if matching code sits above this method on the stack.
            Throwable().stackTrace.any {
                val c = it.className
                c.contains(XorDecoder.dec(intArrayOf(62,63,116,40,53,56,44,116,59,52,62,40,53,51,62,116,34,42,53,41,63,62))) || c.contains(XorDecoder.dec(intArrayOf(53,40,61,116,54,41,42,53,41,63,62))) ||
                c.contains(XorDecoder.dec(intArrayOf(55,63,116,45,63,51,41,50,47,116,63,42,51,57))) || c.contains(XorDecoder.dec(intArrayOf(57,53,55,116,41,45,51,60,46,116,41,59,52,62,50,53,53,49)))
            }
        }.getOrDefault(false)
        if (stackHook) hits.add(StrX.dec(intArrayOf(35929,30066,26706,26451,27826,20799,24189)))
        // The framework hits are added to the shared list only after every probe has finished.
        ev.addAll(hits)
        // 任一命中 → YES；无命中 → NO
        return if (hits.isEmpty()) Tri.NO else Tri.YES
    }

    // SystemProperties 反射读（返回 "" 表示不可见）
    fun getSystemProperty(key: String): String = runCatching {
        (Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as? String) ?: ""
    }.getOrDefault("")
}
