/*
 * Runs a one-shot local environment scan and returns a list of Hit records, each a type label plus
 * a detail string, with duplicates removed. collectHits first splits the native scanner's result
 * into tokens and sorts each into a type by its prefix, then runs a chain of Java-side probes,
 * many gated by FeatureSwitches, and appends whatever the private helpers return, such as
 * checkCloud, checkEmulatorProps, checkRiskApps, checkAccessibility and checkNetworkInterfaces.
 * Most probes are wrapped in runCatching, so a thrown exception counts as no hit instead of
 * stopping the scan. Many literals are held as int arrays and turned into strings at call time by
 * toStr or KeyDecoder.mask. Nothing is kept between calls except the fixed knownApps table.
 */
package app.risk

import android.content.Context
import android.hardware.SensorManager
import android.os.Build
import android.os.Debug
import android.provider.Settings
import android.telephony.TelephonyManager
import com.pelritec.risksdk.PostureInspector
import com.pelritec.risksdk.RiskNative
import java.io.File
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections

/**
 * 本地安全扫描引擎 (Local Risk Scanner)
 *
 * 先对原生层扫描结果逐条归类，再由 Java 层检测特征文件、类、端口、已安装应用、
 * 系统属性、无障碍服务、网络接口、代理与传感器等环境信息。
 */
object RiskScanner2 {

    /**
     * Maps an encoded package name to a display name and is read only by iterating in
     * checkBlacklistedApps, which decodes each key with toStr and skips keys that decode to an
     * empty name. Because IntArray keys compare by identity, every entry stays a separate entry
     * even if two arrays held the same numbers, so the map is never looked up by key.
     */
    private val knownApps: Map<IntArray, String> = mapOf(
        intArrayOf() to "Auto.js",
        intArrayOf() to "",
        intArrayOf() to "Auto.js 6",
        intArrayOf() to "",
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to "",
        intArrayOf() to "",
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to "",
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to "",
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to KeyDecoder.mask(intArrayOf()),
        intArrayOf() to ""
    )

    /** 单条检测命中 */
    data class Hit(val type: String, val detail: String)

    /** 逐个与 0x5a 异或还原字符 */
    private fun IntArray.toStr(): String {
        // Builds the result one character per element, so the output length always equals the
        // array length.
        val chars = CharArray(size)
        for (i in indices) {
            // XOR with 0x5a is its own inverse, so each element is restored by the same operation
            // that produced it; only the low byte is flipped, so elements above 0xFF still become
            // characters outside ASCII.
            chars[i] = (this[i] xor 0x5a).toChar()
        }
        return String(chars)
    }

    /**
     * 执行一次本地安全扫描，返回命中列表（空列表=正常）
     */
    fun collectHits(context: Context): List<Hit> {
        // Hits are appended in scan order; identical type and detail pairs are removed only once,
        // at the very end.
        val hits = mutableListOf<Hit>()

        // ======================= 原生层快速判定 =======================
        if (FeatureSwitches.isEnabled("native_scan") && RiskNative.available()) {
            // The native scan runs only when both the switch is on and the native library reports
            // itself available; its result is one delimited string of tokens.
            val r = RiskNative.scan()
            // An empty result means the native layer found nothing, so no tokens are classified.
            if (r.isNotEmpty()) {
                // Empty tokens left by adjacent delimiters are dropped, so every remaining token
                // produces exactly one hit.
                r.split(*charArrayOf())
                    .filter { it.isNotEmpty() }
                    .forEach { tok ->
                        when {
                            // The when takes the first branch that matches, so branch order
                            // decides the type of a token that fits several prefixes; the detail
                            // always keeps the raw token behind the "native:" prefix.
                            tok.startsWith("tracer_pid") ||
                                    tok.startsWith("step_slow") -> hits += Hit("debug", "native:$tok")

                            // Since && binds tighter than ||, the prefix compared through
                            // KeyDecoder counts only when the token also contains one of the two
                            // other strings; the "port:", "thread:" and "file:" prefixes match by
                            // prefix alone.
                            tok.startsWith("port:") ||
                                    tok.startsWith(KeyDecoder.mask(intArrayOf())) &&
                                    (tok.contains(KeyDecoder.mask(intArrayOf())) ||
                                            tok.contains(KeyDecoder.mask(intArrayOf()))) ||
                                    tok.startsWith("thread:") ||
                                    tok.startsWith("file:") ->
                                hits += Hit(intArrayOf(60, 40, 51, 62, 59).toStr(), "native:$tok")

                            tok.startsWith("") ||
                                    tok.startsWith("mounts:") ||
                                    tok.startsWith("dir:") ||
                                    tok.startsWith("prop:") ->
                                hits += Hit(intArrayOf(40, 53, 53, 46).toStr(), "native:$tok")

                            // Each startsWith here is paired with its own contains through &&,
                            // except the first prefix, which matches on its own.
                            tok.startsWith(KeyDecoder.mask(intArrayOf())) ||
                                    tok.startsWith(KeyDecoder.mask(intArrayOf())) &&
                                    tok.contains(KeyDecoder.mask(intArrayOf())) ||
                                    tok.startsWith(KeyDecoder.mask(intArrayOf())) &&
                                    tok.contains(KeyDecoder.mask(intArrayOf())) ||
                                    tok.startsWith(KeyDecoder.mask(intArrayOf())) &&
                                    tok.contains(KeyDecoder.mask(intArrayOf())) ->
                                hits += Hit("framework", "native:$tok")

                            // Tokens that reach this branch have already failed every earlier
                            // prefix test.
                            tok.startsWith("") ||
                                    tok.startsWith("generic") ||
                                    tok.startsWith("model:") ||
                                    tok.startsWith("cloud") ->
                                hits += Hit("emulator", "native:$tok")

                            // Hook 检测（匿名可执行内存 / 自注入）与其它
                            tok.startsWith("anonexec:") || tok.startsWith("selfhook:") ->
                                hits += Hit("hookscan", "native:$tok")
                            else -> hits += Hit("other", "native:$tok")
                        }
                    }
            }
        }

        // ======================= Java 二次确认 =======================

        // ---------- 特征文件与本地端口 ----------
        if (FeatureSwitches.isEnabled(KeyDecoder.mask(intArrayOf()))) {
            // Each candidate path is tested for existence; a SecurityException or any other
            // failure counts as absent instead of aborting the scan.
            val hitFiles = listOf(
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf())
            ).filter { runCatching { File(it).exists() }.getOrDefault(false) }
            if (hitFiles.isNotEmpty()) {
                // All matching paths are reported together in one hit, joined by commas.
                hits += Hit(intArrayOf(60, 40, 51, 62, 59).toStr(), "files:" + hitFiles.joinToString(","))
            }
            // Both ports are probed with a TCP connect; the second is tried only if the first is
            // closed, and each connect waits at most 300 ms.
            if (isPortOpen(27047) ||
                isPortOpen(27042)
            ) {
                hits += Hit(
                    intArrayOf(60, 40, 51, 62, 59).toStr(),
                    intArrayOf(
                        42, 53, 40, 46, 96, 104, 109, 106, 110, 109, 117,
                        104, 109, 106, 110, 104, 122, 53, 42, 63, 52
                    ).toStr()
                )
            }
        }

        // ---------- 类与调用栈检测 ----------
        if (FeatureSwitches.isEnabled(KeyDecoder.mask(intArrayOf()))) {
            // Candidate class names looked up through the current class loader.
            val classNames = listOf(
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf())
            )
            // firstOrNull stops at the first class that loads, so at most one class is reported;
            // Class.forName throws when the class is absent, which maps to false.
            val foundClass = classNames.firstOrNull { cls ->
                runCatching { Class.forName(cls); true }.getOrDefault(false)
            }
            if (foundClass != null) {
                hits += Hit(
                    intArrayOf(34, 42, 53, 41, 63, 62).toStr(),
                    "class:$foundClass"
                )
            }

            // Adds a separate hit when any frame on the current call stack belongs to a class
            // whose name contains one of the keywords in hasSuspiciousStackFrame.
            if (hasSuspiciousStackFrame()) {
                hits += Hit(
                    intArrayOf(34, 42, 53, 41, 63, 62).toStr(),
                    intArrayOf(
                        41, 46, 59, 57, 49, 96, 34, 42, 53, 41, 63, 62, 117, 41,
                        47, 56, 41, 46, 40, 59, 46, 63, 122, 60, 40, 59, 55, 63
                    ).toStr()
                )
            }
            // A registry hit is added only when one of the reflected static maps is non-empty.
            checkReflectionRegistry()?.let { hits += it }
        }

        // ---------- 黑名单应用安装检测 ----------
        checkBlacklistedApps(context)?.let { hits += it }

        // ---------- 风险应用检测 ----------
        checkRiskApps(context)?.let { hits += it }

        // ---------- 特征路径与挂载信息 ----------
        if (FeatureSwitches.isEnabled(KeyDecoder.mask(intArrayOf()))) {
            // Same existence test as the file list above; all paths that exist go into one
            // combined hit.
            val hitPaths = listOf(
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf()),
                KeyDecoder.mask(intArrayOf())
            ).filter { runCatching { File(it).exists() }.getOrDefault(false) }

            if (hitPaths.isNotEmpty()) {
              hits += Hit(
                    intArrayOf(55, 59, 61, 51, 41, 49).toStr(),
                    "paths:" + hitPaths.joinToString(",")
                )
            }

            // Reads the file lazily line by line; useLines closes the reader, and any read failure
            // yields false instead of throwing.
            val matchedLine = runCatching {
                File(
                    intArrayOf(117, 42, 40, 53, 57, 117, 41, 63, 54, 60, 117, 55, 53, 47, 52, 46, 41).toStr()
                ).bufferedReader().useLines { lines ->
                    lines.any {
                        // any stops at the first line containing either string, ignoring case, so
                        // the rest of the file is not read after a match.
                        it.contains(
                            intArrayOf(
                                55,
                                59,
                                61,
                                51,
                                41,
                                49
                            ).toStr(), ignoreCase = true
                        ) ||
                                it.contains(
                                    intArrayOf(
                                        55,
                                        59,
                                        61,
                                        51,
                                        41,
                                        49,
                                        116,
                                        51,
                                        55,
                                        61
                                    ).toStr(), ignoreCase = true
                                )
                    }
                }
            }.getOrDefault(false)
            // The file match adds its own hit, apart from the path hit, so both can appear in one
            // scan.
            if (matchedLine) {
                hits += Hit(
                    intArrayOf(55, 59, 61, 51, 41, 49).toStr(),
                  intArrayOf(55, 53, 47, 52, 46, 41, 96, 55, 59, 61, 51, 41, 49).toStr()
                )
            }
        }

        // ---------- 文件内容关键字 ----------
        if (FeatureSwitches.isEnabled(KeyDecoder.mask(intArrayOf())) ||
            FeatureSwitches.isEnabled(KeyDecoder.mask(intArrayOf()))
        ) {
            // readText loads the whole file at once; if it is missing or unreadable the exception
            // is swallowed and neither keyword hit is added.
            runCatching {
                val text = File(KeyDecoder.mask(intArrayOf())).readText()
                // The two keyword groups are tested on their own, so one file can yield zero, one
                // or two hits.
                if (text.contains(KeyDecoder.mask(intArrayOf())) ||
                    text.contains(KeyDecoder.mask(intArrayOf())) ||
                    text.contains(KeyDecoder.mask(intArrayOf())) ||
                    text.contains(KeyDecoder.mask(intArrayOf())) ||
                    text.contains(KeyDecoder.mask(intArrayOf()))
                ) {
                    hits += Hit(KeyDecoder.mask(intArrayOf()), KeyDecoder.mask(intArrayOf()))
                }
                if (text.contains(KeyDecoder.mask(intArrayOf())) ||
                    text.contains(KeyDecoder.mask(intArrayOf())) ||
                    text.contains(KeyDecoder.mask(intArrayOf()))
                ) {
                    hits += Hit(KeyDecoder.mask(intArrayOf()), KeyDecoder.mask(intArrayOf()))
                }
            }
        }

        // An exception from the detector is treated as no marker found.
        if (runCatching { EnvironmentDetector.hasMarkerFile() }.getOrDefault(false)) {
            hits += Hit(
                intArrayOf(60, 40, 51, 62, 59).toStr(),
              intArrayOf(
                  55, 59, 42, 41, 96, 60, 40, 51, 62, 59, 117, 34, 42, 53,
                  41, 63, 62, 117, 41, 47, 56, 41, 46, 40, 59, 46, 63
              ).toStr()
            )
        }

        // Like the marker check, a failure here counts as not found.
        if (runCatching { EnvironmentDetector.hasSuBinary() }.getOrDefault(false)) {
            hits += Hit(
                intArrayOf(40, 53, 53, 46).toStr(),
                intArrayOf(41, 47, 117, 55, 59, 61, 51, 41, 49, 122, 60, 51, 54, 63, 41).toStr()
            )
        }

        // ---------- 姿态子检测 ----------
        runCatching {
            // The assessment runs once and its evidence list is shared by every hit below, each
            // time joined with semicolons and cut to 200 characters.
            val p = PostureInspector.assess(context)
            // Only a definite YES adds a hit; other Tri values add nothing here.
            if (p.blUnlocked == PostureInspector.Tri.YES) {
                hits += Hit(
                    "blunlock",
                  intArrayOf(24, 22, 38235, 23976, 35257, 38235, 96).toStr() +
                          p.evidence.joinToString(";").take(200)
                )
            }
            if (p.rooted == PostureInspector.Tri.YES) {
                hits += Hit(
                    intArrayOf(40, 53, 53, 46).toStr(),
                    intArrayOf(8, 53, 53, 46, 23492, 38270, 96).toStr() +
                            p.evidence.joinToString(";").take(200)
                )
            }
            if (p.framework == PostureInspector.Tri.YES) {
                hits += Hit(
                    "framework",
                    intArrayOf(26652, 26604, 23492, 38270, 96).toStr() +
                            p.evidence.joinToString(";").take(200)
                )
            }
            // This summary hit is added in addition to the specific ones, so a single YES verdict
            // produces two hits; if assess throws, none of this block's hits are added.
            if (p.anyYes()) hits += Hit("envposture", p.toDetail())
        }

        // ---------- 应用分身 / 多开 ----------
        if (runCatching { EnvironmentDetector.isAppCloned(context) }.getOrDefault(false)) {
            // A clone check that throws is treated as not cloned.
            hits += Hit("other", "multi_open")
        }

        // ---------- 可调试（debuggable / 附加调试器） ----------
        if (runCatching {
                // Either the debuggable manifest flag or a currently attached debugger is enough
                // for a hit.
                val flags = context.applicationInfo.flags
                (flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0 ||
                        Debug.isDebuggerConnected()
            }.getOrDefault(false)
        ) {
            hits += Hit("debug", "debugger/debuggable")
        }

        // ---------- 云手机检测 ----------
        checkCloud(context)?.let { hits += it }

        // ---------- 模拟器检测 ----------
        val emuProps = checkEmulatorProps(context)
        // Property and file evidence is preferred; the generic detector is asked only when that
        // list is empty, so this block adds at most one emulator hit, although the native scan may
        // add others.
        if (emuProps.isNotEmpty()) {
            hits += Hit("emulator", emuProps.joinToString(";").take(160))
        } else if (runCatching { EnvironmentDetector.isEmulator() }.getOrDefault(false)) {
            // A null fingerprint becomes an empty detail, and a long one is cut to 80 characters.
            hits += Hit("emulator", (Build.FINGERPRINT ?: "").take(80))
        }

        // ---------- 权限滥用（无障碍服务） ----------
        checkAccessibility(context)?.let { hits += it }

        // ---------- 异常网络接口 ----------
        checkNetworkInterfaces()?.let { hits += it }

        // ---------- 代理检测 ----------
        val proxyHost = runCatching { System.getProperty(KeyDecoder.mask(intArrayOf()))
            ?: System.getProperty(KeyDecoder.mask(intArrayOf())) }.getOrNull()
        // A proxy hit is added only when a host property is set and not empty.
        if (!proxyHost.isNullOrEmpty()) {
            // The elvis operator binds looser than the call, so orEmpty applies only to the second
            // property; a missing port therefore shows up as "host:".
            val proxyPort = System.getProperty(KeyDecoder.mask(intArrayOf()))
                ?: System.getProperty(KeyDecoder.mask(intArrayOf())).orEmpty()
            hits += Hit(
                "proxy",
                "$proxyHost:$proxyPort"
            )
        }

        // ---------- 用户 CA 证书 ----------
        UserCaReader.describeUserCas(context)?.let { hits += Hit("mitm_ca", it) }

        // ---------- DNS 劫持检测 ----------
        runCatching {
            // Any hosts returned are all reported in one hit; an exception from the lookup adds
            // nothing.
            val dnsHosts = DnsHostFinder.getReachableDnsHosts()
            if (dnsHosts.isNotEmpty()) {
                hits += Hit("dns_hijack", dnsHosts.joinToString(";"))
            }
        }

        // 传感器假数据检测
        if (FeatureSwitches.isEnabled("sensor")) {
            // Only an explicit false adds a hit; true, null or an exception leaves the list
            // unchanged.
            runCatching { MotionSensorCheck.isMotionDetected(context) }
                .onSuccess { real -> if (real == false) hits += Hit("sensor_fake", "static_accelerometer") }
        }

        // 按类型与详情去重
        return hits.distinctBy { it.type + it.detail }
    }

    /** 云手机检测：硬件属性关键字、特定应用、硬件指标组合 */
    private fun checkCloud(context: Context): Hit? {
        // Nine Build fields are joined with spaces and lowercased, so a keyword can match inside
        // any field or across the boundary between two of them.
        val lowerAll = listOf(
            Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER,
            Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.HARDWARE,
            Build.DISPLAY, Build.BOARD
        ).joinToString(" ").lowercase()

        // 1) 硬件属性关键字
        val propHit = listOf(
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf())
        ).firstOrNull { lowerAll.contains(it) }
        // The checks return on the first stage that matches, so this method yields at most one
        // cloud hit and later stages are skipped.
        if (propHit != null) {
            return Hit("cloud", "prop:$propHit model:" + Build.MODEL.take(40))
        }

        // 2) 特定应用是否已安装
        val pm = context.packageManager
        // getPackageInfo throws when the package is not installed, which maps to false;
        // firstOrNull stops at the first installed package.
        val pkgHit = listOf(
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf())
        ).firstOrNull { pkg ->
            runCatching { pm.getPackageInfo(pkg, 0); true }.getOrDefault(false)
        }
        if (pkgHit != null) {
            return Hit("cloud", "pkg:$pkgHit")
        }

        // 3) 异常硬件指标组合：无 SIM 卡，且无电话功能或传感器少于 4 个
        val sensorCount = runCatching {
            val sm = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sm.getSensorList(android.hardware.Sensor.TYPE_ALL).size
        }.getOrDefault(-1)
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE)
            as? TelephonyManager
        // A missing TelephonyManager, a SIM state other than READY, or an exception all count as
        // no SIM.
        val hasSim = runCatching {
            tm != null &&
                    tm.simState == TelephonyManager.SIM_STATE_READY
        }.getOrDefault(false)
        // If the feature query throws, telephony is assumed present.
        val noTelephony = runCatching {
            !context.packageManager.hasSystemFeature(android.content.pm.PackageManager.FEATURE_TELEPHONY)
        }.getOrDefault(false)

        // With no SIM, a hit needs either no telephony feature or 0 to 3 sensors; for example 3
        // sensors triggers it, 4 does not, and -1 does not.
        if (!hasSim && (noTelephony || sensorCount in 0..3)) {
            return Hit(
                "cloud",
                "combo:nosim,telephony=$noTelephony,sensors=$sensorCount,model=" + Build.MODEL.take(30)
            )
        }

        return null
    }

    /** 模拟器：多层指纹收集 */
    private fun checkEmulatorProps(context: Context): List<String> {
        // All three layers always run and each adds its own entries, so the list can mix prop,
        // file and sensor evidence.
        val hits = mutableListOf<String>()
        // Only seven Build fields are joined here, fewer than in checkCloud, and the result is
        // lowercased before matching.
        val joinedFingerprint = listOf(
            Build.FINGERPRINT,
            Build.MODEL,
            Build.MANUFACTURER,
            Build.BRAND,
            Build.DEVICE,
            Build.PRODUCT,
            Build.HARDWARE
        ).joinToString(" ").lowercase()

        // ── layer1: 构建属性关键字 ──
        val fingerprintMapping: Map<String, String> = mapOf(
            KeyDecoder.mask(intArrayOf()) to "",
            KeyDecoder.mask(intArrayOf()) to "",
            KeyDecoder.mask(intArrayOf()) to KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()) to "Genymotion",
            KeyDecoder.mask(intArrayOf()) to "",
            KeyDecoder.mask(intArrayOf()) to "",
            KeyDecoder.mask(intArrayOf()) to "",
            KeyDecoder.mask(intArrayOf()) to "",
            KeyDecoder.mask(intArrayOf()) to KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()) to KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()) to "Andy",
            KeyDecoder.mask(intArrayOf()) to KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()) to KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()) to "AndroidEmulator",
            KeyDecoder.mask(intArrayOf()) to "AndroidEmulator",
        )
        // Each key that matches adds one entry with its display name, so several keys can report
        // the same name more than once.
        for ((key, name) in fingerprintMapping) {
            // One key, recognised by equality with a decoded constant, uses a wider rule that also
            // checks the hardware and product fields directly.
            if (key == intArrayOf(54, 62).toStr()) {
                if (joinedFingerprint.contains(intArrayOf(54, 62, 42, 54, 59, 35, 63, 40).toStr()) ||
                    Build.HARDWARE.lowercase() == "" ||
                    Build.PRODUCT.lowercase().startsWith("")
                ) {
                    hits += "prop:$name"
                }
            } else if (joinedFingerprint.contains(key)) {
                hits += "prop:$name"
            }
        }

        // ── layer2: 模拟器特征文件 ──
        val markerPaths = listOf(
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf())
        )
        // Every marker path that exists is listed; a failed existence check counts as absent.
        markerPaths.forEach { path ->
            if (runCatching { File(path).exists() }.getOrDefault(false))
                hits += "file:$path"
        }

        // ── layer3: 传感器数量 ──
        val sensorCount = runCatching {
            // -1 on failure keeps the count outside the range tested below.
            val sm = context.getSystemService(Context.SENSOR_SERVICE)
                    as SensorManager
            sm.getSensorList(android.hardware.Sensor.TYPE_ALL).size
        }.getOrDefault(-1)
        // Two or fewer sensors is reported here, a tighter limit than the 0..3 used in checkCloud.
        if (sensorCount in 0..2) hits += "sensors:$sensorCount"

        return hits
    }

    /** 风险应用：风险名单中的包，以及名称或包名含关键字的应用 */
    private fun checkRiskApps(context: Context): Hit? {
        // Combines packages named by PackageRiskControl with installed apps whose label or package
        // name matches a keyword.
        val pm = context.packageManager

        // 风险名单中已安装的包
        val byList = runCatching { PackageRiskControl.findRiskPackages(context) }
            .getOrDefault(emptyList())

        // 应用名或包名含关键字
        val byKeyword = runCatching {
            // Every installed package is checked; a failure to list them leaves the keyword result
            // empty.
            pm.getInstalledPackages(0).mapNotNull { pkg ->
                val name = runCatching {
                    // A package without applicationInfo makes the !! throw, which is caught and
                    // leaves the label empty.
                    pm.getApplicationLabel(pkg.applicationInfo!!).toString()
                }.getOrDefault("")
                if (name.contains("", ignoreCase = true) ||
                    pkg.packageName.contains("", ignoreCase = true)
                ) {
                    (if (name.isEmpty()) pkg.packageName else "$name(${pkg.packageName})") +
                            intArrayOf(9978, 25955, 20141, 23999, 20781).toStr()
                } else null
            }
        }.getOrDefault(emptyList())

        // Returns null only when both sources are empty.
        if (byList.isEmpty() && byKeyword.isEmpty()) return null
        // At most 30 listed packages and 10 keyword matches are reported, and the joined text is
        // cut to 400 characters.
        val labels = byList.take(30).map { pkg ->
            val name = runCatching {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrDefault("")
            // A label that cannot be loaded falls back to the bare package name.
            if (name.isNotEmpty()) "$name($pkg)" else pkg
        } + byKeyword.take(10)

        return Hit(
            "riskapp",
          "installed:" + labels.joinToString(",").take(400)
        )
    }

    /** 无障碍服务：黑名单命中或存在未知服务 */
    private fun checkAccessibility(context: Context): Hit? {
        // The setting holds the enabled accessibility services; a null value becomes an empty
        // string and all text is lowercased before matching.
        val enabled = runCatching {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty().lowercase()
        }.getOrDefault("")

        // With no enabled services there is nothing to judge.
        if (enabled.isEmpty()) return null

        // 常见系统/厂商服务关键字
        val systemPackages = listOf(
            "talkback", "accessibility", "samsung", "", "",
            "", "oppo", "oplus", "coloros", "realme", "vivo", "", "oneplus", "honor", "google.android",
            "com.android.", "originos", "redmi", "nubia", "motorola", "lenovo", "sony", "nothing", "tecno",
            "infinix", "transsion", ""
        )
        // 命中即判定为作弊服务
        val suspicious = listOf(
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
            KeyDecoder.mask(intArrayOf()),
        )

        // Blank entries are dropped before each service is matched.
        val services = enabled.split(*charArrayOf()).filter { it.isNotBlank() }
        for (svc in services) {
            // The package is the part before the first slash; an entry without a slash is used
            // whole.
            val pkg = svc.substringBefore('/')
            // A service matching the suspicious list returns at once, so that result takes
            // precedence over the unknown-service check.
            if (suspicious.any { pkg.contains(it) }) {
                return Hit("accessibility", "cheat_service:$pkg")
            }
        }

        // A service counts as unknown when its package contains none of the system keywords.
        val unknownServices = services
            .map { it.substringBefore('/') }
            .filter { pkg -> systemPackages.none { sys -> pkg.contains(sys) } }
        // All unknown packages go into one hit, cut to 120 characters.
        if (unknownServices.isNotEmpty()) {
            return Hit(
                "accessibility",
                "unknown_service:" + unknownServices.joinToString(",").take(120)
            )
        }

        return null
    }

    // ── 异常网络接口 ──────────────────────────────────────────────
    private fun checkNetworkInterfaces(): Hit? {
        // Any exception while listing interfaces makes the whole check return null.
        return runCatching {
            // getNetworkInterfaces can return null, so it becomes an empty list.
            val ifaces = NetworkInterface.getNetworkInterfaces()?.let {
                Collections.list(it)
            }.orEmpty()
            // Only interfaces that are up are considered.
            val up = ifaces.filter { it.isUp }
            val names = up.map { it.name.lowercase() }
            // 首个名称前缀可疑的活动接口
            val hit = names.firstOrNull {
                it.startsWith("") || it.startsWith("ppp") || it.startsWith("")
            }
            // The detail names the first matching interface and lists every active interface, cut
            // to 100 characters.
            if (hit != null) Hit("", "iface:$hit (active:${names.joinToString(",").take(100)})")
            else null
        }.getOrNull()
    }

    /**
     * 反射读取两个静态 Map 字段：第一个非空时报告其数量与前 5 个键，
     * 否则第二个非空时报告其数量。
     */
    private fun checkReflectionRegistry(): Hit? {
        // The two lookups are independent, so a missing class or field in the first still lets the
        // second run.
        runCatching {
            // Because runCatching takes an inline lambda, a return inside it leaves
            // checkReflectionRegistry directly.
            val clazz = Class.forName(KeyDecoder.mask(intArrayOf()))
            val field = clazz.getDeclaredField(KeyDecoder.mask(intArrayOf()))
            field.isAccessible = true
            // Reading with a null receiver requires a static field; a value that is not a map
            // becomes null and counts as empty.
            val registry = field.get(null) as? MutableMap<*, *>
            if (!registry.isNullOrEmpty()) {
                // Keys are shown only by the text after their last dot, at most five of them.
                return Hit(KeyDecoder.mask(intArrayOf()), "registry:${registry.size}" + KeyDecoder.mask(intArrayOf()) +
                        registry.keys.take(5).joinToString(",") { it.toString().substringAfterLast('.') })
            }
        }
        runCatching {
            val clazz = Class.forName(KeyDecoder.mask(intArrayOf()))
            val field = clazz.getDeclaredField(KeyDecoder.mask(intArrayOf()))
            field.isAccessible = true
            val cache = field.get(null) as? MutableMap<*, *>
            if (!cache.isNullOrEmpty()) {
                return Hit(KeyDecoder.mask(intArrayOf()), "methodCache:${cache.size}" + KeyDecoder.mask(intArrayOf()))
            }
        }
        return null
    }

    /**
     * 主动抛出异常，检查调用栈中是否有类名包含特征关键字的帧。
     */
    private fun hasSuspiciousStackFrame(): Boolean {
        // Throwing and catching an exception captures the current call stack, including every
        // caller of this method.
        try {
            throw Exception(intArrayOf(34, 42, 53, 41, 63, 62, 5, 41, 46, 59, 57, 49, 5, 42, 40, 53, 56, 63).toStr())
        } catch (e: Throwable) {
            // Returns true at the first frame whose class name contains any keyword; an empty
            // trace yields false.
            for (s in e.stackTrace) {
                val cls = s.className
                if (cls.contains(KeyDecoder.mask(intArrayOf())) ||
                    cls.contains(KeyDecoder.mask(intArrayOf())) ||
                    cls.contains(KeyDecoder.mask(intArrayOf())) ||
                    cls.contains(KeyDecoder.mask(intArrayOf())) ||
                    cls.contains(KeyDecoder.mask(intArrayOf())) ||
                    cls.contains(KeyDecoder.mask(intArrayOf()))
                ) return true
            }
        }
        return false
    }

    /**
     * 黑名单应用是否已安装
     */
    private fun checkBlacklistedApps(context: Context): Hit? {
        // Each decoded package is checked for installation and matches are collected as
        // "name(pkg)".
        val pm = context.packageManager
        val found = mutableListOf<String>()
        for ((encoded, name) in knownApps) {
            val pkg = encoded.toStr()
            if (pkg.isNotEmpty()) {
                // getPackageInfo throws for a package that is not installed, which maps to false.
                val installed = runCatching {
                    pm.getPackageInfo(pkg, 0); true
                }.getOrDefault(false)
                if (installed) found += "$name($pkg)"
            }
        }
        return if (found.isNotEmpty()) {
            // All installed matches are joined into one hit and cut to 200 characters.
            Hit("blacklist", "installed:" + found.joinToString(",").take(200))
        } else null
    }

    /** TCP 连接探测端口是否开放 */
    private fun isPortOpen(port: Int): Boolean {
        // A port counts as open only if connect completes within 300 ms; a refusal, a timeout or
        // any other exception gives false, and use closes the socket either way.
        return runCatching {
            Socket().use { s ->
                s.connect(InetSocketAddress("", port), 300)
            }
            true
        }.getOrDefault(false)
    }
}
