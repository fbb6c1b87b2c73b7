/*
 * Central entry point of a device-risk SDK, held as one object that keeps the application context
 * and configuration. init must run first: it stores the context, prepares the on-disk event queue,
 * restores cached risk packages and starts a background status sync. Most other methods first
 * consult FeatureSwitches, then either return a neutral result or call a detector object. Several
 * of them send findings through report, which hands each event to eventSink when one is set and to
 * RiskReporter otherwise. The ad methods read creatives, scan ad views and judge clicks, stacking
 * and exposure time.
 */
package com.pelritec.risksdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Rect
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Debug
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import app.risk.AdActivityCallbacks
import app.risk.AdViewScanner
import app.risk.EmulatorDetector
import app.risk.EnvRiskScorer
import app.risk.FeatureSwitches
import app.risk.InstallTracker
import app.risk.NativeHookDetector
import app.risk.PackageRiskControl
import app.risk.PrefStore
import app.risk.RiskEventQueue
import risk.RiskPolicy
import app.risk.RiskReporter
import app.risk.RiskScanner
import app.risk.RiskScanner2
import app.risk.RuntimeScanner
import app.risk.ScanTask
import app.risk.SimInfoProvider
import app.risk.StringDecoder
import app.risk.VpnDetector
import app.risk.WifiFingerprinter
import app.risk.XorDecoder
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import java.util.Locale
import org.json.JSONObject

object RiskSdk {

    private const val TAG = "RiskSdk"

    @Volatile
    var config: Config = Config()
        private set

    /**
     * Set only in init; methods that may run earlier check ::appCtx.isInitialized, while ctx() and
     * the default arguments that read it throw before init.
     */
    @Volatile
    private lateinit var appCtx: Context

    /**
     * When non-null, report sends every event here instead of RiskReporter.
     */
    @Volatile
    var eventSink: ((String, String) -> Unit)? = null

    /**
     * Every field has a neutral default, so Config() gives empty URLs, an empty token, no
     * whitelist and no debug logging.
     */
    class Config(
        val reportUrl: String = "",
        val deviceWhiteUrl: String = "",
        val pkgListUrl: String = "",
        val officialSignSha256: String = "",
        val hostCodePrefixes: List<String> = emptyList(),
        val shotUrl: String = "",
        val tokenProvider: () -> String = { "" },
        val whiteProvider: () -> Boolean = { false },
        val reportSigner: (Map<String, String>) -> Unit = {},
        val debug: Boolean = false
    )

    @Synchronized
    fun init(ctx: Context, cfg: Config) {
        // Assigned before PrefStore.init so the store and every later call share the application
        // context rather than a short-lived Activity.
        appCtx = ctx.applicationContext
        PrefStore.init(appCtx)
        config = cfg

        // prepare the on-disk event queue once
        if (RiskEventQueue.queueDir == null) {
            val qd = File(appCtx.filesDir, "rcx_q")
            qd.mkdirs()
            // Setting queueDir makes this block run only once, so calling init again swaps the
            // config but never starts the drain or flush threads twice.
            RiskEventQueue.queueDir = qd
            RiskEventQueue.drain()
            RiskEventQueue.startFlushThread()
        }

        // load persisted cloud risk packages
        val saved = PrefStore.getString("pkg_cloud", "")
        if (saved.isNotEmpty()) {
            // Reads back the comma-joined value that syncRiskPackages writes; filtering blank
            // pieces means an entry like "a,,b" yields only a and b.
            val pkgs = saved.split(",").filter { it.isNotBlank() }.toSet()
            PackageRiskControl.userRiskPackages.addAll(pkgs)
        }

        // background sync
        Thread { syncBlockedStatus() }.start()

        // install tracker
        try {
            // A failure to register only loses install tracking; init still completes.
            InstallTracker.registerInstallReceiver(appCtx)
        } catch (e: Throwable) {
            // no-op
        }

        if (cfg.debug) Log.d(TAG, "RiskSdk initialized")
    }

    /**
     * The flag is stored as the string "1" or "0", so anything other than "1", including a missing
     * key, reads as not blocked.
     */
    fun isBlocked(): Boolean = (PrefStore.sp.getString("dev_blocked", "0") ?: "0") == "1"
    fun blockedReason(): String = PrefStore.sp.getString("dev_blocked_reason", "") ?: ""

    @Synchronized
    fun syncBlockedStatus(force: Boolean = false, onBlocked: ((String) -> Unit)? = null) {
        if (!::appCtx.isInitialized) return
        val last = PrefStore.sp.getLong("dev_blocked_ts", 0L)
        // Throttled to one check per 30 min (30 × 60 × 1000 = 1,800,000 ms), e.g. a call ten
        // minutes after the last one returns at once unless force is true.
        if (!force && System.currentTimeMillis() - last < 30 * 60 * 1000L) return
        // The timestamp is written before the request, so a failed or empty response still holds
        // back the next unforced attempt for the full 30 minutes.
        PrefStore.sp.edit().putLong("dev_blocked_ts", System.currentTimeMillis()).apply()

        // reconcile before status check
        try {
            if (InstallTracker.registered) {
                try { InstallTracker.reconcileSnapshot(appCtx) } catch (e: Throwable) {}
            }
        } catch (e: Throwable) {}

        // A throwing or null response leaves the stored blocked flag and reason unchanged.
        val json = try { OpenClient.deviceStatus(appCtx) } catch (e: Throwable) { null } ?: return
        val stat = json.optJSONObject("data") ?: return
        val blocked = stat.optInt("blocked", 0) == 1
        val reason = stat.optString("reason", "")
        // Overwritten on every successful response, so a device the server unblocks reads as not
        // blocked again.
        PrefStore.sp.edit().putString("dev_blocked", if (blocked) "1" else "0").apply()
        PrefStore.sp.edit().putString("dev_blocked_reason", reason).apply()
        if (blocked) {
            // Fires on every successful check that comes back blocked, not only on the first
            // change to blocked.
            report("blocked_seen", reason)
            onBlocked?.invoke(reason)
        }
    }

    /**
     * Runs entirely on a new thread and returns at once, so callers get no result or completion
     * signal.
     */
    fun syncRiskPackages() {
        Thread {
            val last = PrefStore.sp.getLong("pkg_sync_ts", 0L)
            // At most one successful sync per 24 h (86,400,000 ms).
            if (System.currentTimeMillis() - last < 24 * 60 * 60 * 1000L) return@Thread

            // OpenClient is tried first; the raw form POST to config.pkgListUrl is used only when
            // it returns null and a URL is configured.
            var json = try { OpenClient.pkgList() } catch (e: Throwable) { null }
            if (json == null) {
                val url = config.pkgListUrl
                if (url.isNotEmpty()) {
                    val raw = RiskReporter.postForm(url, LinkedHashMap())
                    if (raw != null) json = try { JSONObject(raw) } catch (e: Exception) { null }
                }
                if (json == null) return@Thread
            }

            val list = json.optJSONObject("data")?.optJSONArray("list") ?: return@Thread
            val sw = json.optJSONObject("data")?.optJSONObject("switches")
            // Feature switches are saved even when the package list below turns out empty, but not
            // when "data.list" is missing.
            if (sw != null) PrefStore.sp.edit().putString("feat_switches", sw.toString()).apply()

            val cloudPkgs = mutableSetOf<String>()
            for (i in 0 until list.length()) {
                val pkg = list.optJSONObject(i)?.optString("pkg") ?: continue
                if (pkg.isNotBlank()) cloudPkgs.add(pkg)
            }
            // The timestamp is saved only for a non-empty list, so an empty reply is retried on
            // the next call rather than after 24 h.
            if (cloudPkgs.isNotEmpty()) {
                // The in-memory set only grows, while pkg_cloud is replaced by this latest list,
                // so packages dropped by the server stay flagged until the next process start.
                PackageRiskControl.userRiskPackages.addAll(cloudPkgs)
                PrefStore.sp.edit().putLong("pkg_sync_ts", System.currentTimeMillis()).apply()
                PrefStore.sp.edit().putString("pkg_cloud", cloudPkgs.joinToString(",")).apply()
                if (config.debug) Log.d(TAG, "risk packages synced: ${cloudPkgs.size}")
            }
        }.start()
    }

    // ── Environment Scanner ──

    fun ctx(): Context = appCtx
    /**
     * A throwing whitelist provider counts as not whitelisted.
     */
    fun isWhite(): Boolean = try {
        config.whiteProvider()
    } catch (e: Throwable) {
        false
    }

    /**
     * Returns one Violation per failed gate and an empty list for a whitelisted device. Each gate
     * runs only when its own switch is on, so the result can mix root, developer-mode,
     * accessibility and SIM findings.
     */
    fun gateDetect(ctx: Context): List<RiskScanner.Violation> {
        // The host's whiteProvider takes priority; the "env_gate_white" pref is read only when the
        // provider returns false.
        val wl = if (isWhite()) true else PrefStore.sp.getBoolean("env_gate_white", false)
        if (wl) return emptyList()
        val results = mutableListOf<RiskScanner.Violation>()
        val rootGate = RiskScanner.isEnabled("env_gate_root")
        val devGate = RiskScanner.isEnabled("env_gate_dev")
        val a11yGate = RiskScanner.isEnabled("env_gate_a11y")
        val noSimGate = RiskScanner.isEnabled("env_gate_nosim")

        if (rootGate) {
            RiskScanner.checkRootAccess()?.let { results.add(it) }
        }
        if (devGate) {
            // A settings read that throws counts as 0 (off), so it can never trigger the gate on
            // its own.
            val dev = try {
                Settings.Global.getInt(ctx.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
            } catch (e: Throwable) {
                0
            }
            val adb = try {
                Settings.Global.getInt(ctx.contentResolver, Settings.Global.ADB_ENABLED, 0)
            } catch (e: Throwable) {
                0
            }
            if (adb == 1 || dev == 1) {
                // Either flag triggers one violation; the description mentions USB debugging only
                // when adb is 1.
                val desc = if (adb == 1) "开发者模式已开启，且 USB 调试已打开" else "开发者模式已开启"
                results.add(
                    RiskScanner.Violation(
                        "dev", "触发开发者模式风险", desc,
                        "您的设备触发了开发者模式风险。请前往 设置 → 系统 → 开发者选项，关闭「开发者选项」总开关后再进入。"
                    )
                )
            }
        }
        if (a11yGate) {
            results.addAll(RiskScanner.checkAccessibilityServices(ctx))
        }
        if (noSimGate) {
            RiskScanner.checkSimCard(ctx)?.let { results.add(it) }
        }
        return results
    }


    // ── Processes, Apps & Runtime ──

    fun hookScan(ctx: Context = appCtx): List<RiskScanner2.Hit> = RiskScanner2.collectHits(ctx)

    /**
     * The scanned flag makes this one-shot per process, and the ScanTask runs 45,000 ms after the
     * first call.
     */
    fun startWatchdog(context: Context) {
        if (!RuntimeScanner.scanned) {
            RuntimeScanner.scanned = true
            RuntimeScanner.handler.postDelayed(ScanTask(), 45_000L)
            Log.d("RuntimeGuard", obf(intArrayOf(36746, 34838, 26028, 30545, 38322, 29325, 23976, 21621, 21234)))
        }
    }

    fun simInfo(ctx: Context): SimInfoProvider.SimInfo = SimInfoProvider.getSimInfo(ctx)
    fun isNoSim(ctx: Context): Boolean = SimInfoProvider.isSimAbsent(ctx)

    // ─── Emulator/VM detection ───
    // Scores 0-100 heuristically; >=60 = likely emulator. Gated by FeatureSwitches("emulator").

    fun emulatorScore(ctx: Context): Int {
        // With the switch off the score is always 0, which is below the 60 threshold used in
        // selfTest.
        if (!FeatureSwitches.isEnabled("emulator")) return 0
        var score = 0

        val fp = Build.FINGERPRINT.lowercase(Locale.getDefault())
        val model = Build.MODEL.lowercase(Locale.getDefault())
        val product = Build.PRODUCT.lowercase(Locale.getDefault())
        val hardware = Build.HARDWARE.lowercase(Locale.getDefault())

        // Build fingerprint / model / hardware hints typical of emulators
        if (fp.contains("sdk_gphone") || fp.contains("sdk_phone") || fp.contains("google_sdk")
            || model.contains("google_sdk") || model.contains(EmulatorDetector.decode(intArrayOf(63,55,47,54,59,46,53,40)))
            || model.contains("android sdk") || product.contains("sdk") 
            || product.contains(EmulatorDetector.decode(intArrayOf(44,56,53,34,98,108,42))) || product.contains(EmulatorDetector.decode(intArrayOf(63,55,47,54,59,46,53,40)))
            || hardware.contains(EmulatorDetector.decode(intArrayOf(61,53,54,62,60,51,41,50))) || hardware.contains(EmulatorDetector.decode(intArrayOf(40,59,52,57,50,47))) 
            || hardware.contains(EmulatorDetector.decode(intArrayOf(44,56,53,34,98,108)))
        ) {
            // The Build checks add a single 20 however many of them match.
            score += 20
        }

        if ("1" == EmulatorDetector.getSystemProperty(EmulatorDetector.decode(intArrayOf(40,53,116,49,63,40,52,63,54,116,43,63,55,47))) 
            || "1" == EmulatorDetector.getSystemProperty(EmulatorDetector.decode(intArrayOf(40,53,116,56,53,53,46,116,43,63,55,47)))
            || EmulatorDetector.decode(intArrayOf(61,53,54,62,60,51,41,50)) == EmulatorDetector.getSystemProperty("ro.hardware")
            || "1" == EmulatorDetector.getSystemProperty("ro.boot.serialno") || EmulatorDetector.decode(intArrayOf(63,55,47,54,59,46,53,40)) == EmulatorDetector.getSystemProperty("ro.boot.serialno")
        ) {
            // Likewise a single 15 for any matching system property.
            score += 15
        }

        // Sensor presence: emulators often lack accelerometer, gyroscope, proximity or light sensor
        val sm = ctx.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
        val hasSensors = if (sm != null) {
            // All four sensors must exist; one missing sensor, or no SensorManager at all, adds 8.
            sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null &&
            sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null &&
            sm.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null &&
            sm.getDefaultSensor(Sensor.TYPE_LIGHT) != null
        } else false
        if (!hasSensors) score += 8

        val qemuPaths = arrayOf(
            EmulatorDetector.decode(intArrayOf(117,41,35,41,46,63,55,117,54,51,56,117,54,51,56,57,5,55,59,54,54,53,57,5,62,63,56,47,61,5,43,63,55,47,116,41,53)),
            EmulatorDetector.decode(intArrayOf(117,41,35,41,117,43,63,55,47,5,46,40,59,57,63)),
            EmulatorDetector.decode(intArrayOf(117,41,35,41,46,63,55,117,56,51,52,117,43,63,55,47,119,42,40,53,42,41)),
            EmulatorDetector.decode(intArrayOf(117,62,63,44,117,41,53,57,49,63,46,117,43,63,55,47,62)),
            EmulatorDetector.decode(intArrayOf(117,62,63,44,117,43,63,55,47,5,42,51,42,63))
        )
        // The file read below runs only when none of these paths exists, so the two checks
        // together add at most 15.
        var qemuHit = qemuPaths.any { File(it).exists() }
        if (!qemuHit) {
            try {
                val cgroup = BufferedReader(FileReader(File(EmulatorDetector.decode(intArrayOf(117,42,40,53,57,117,57,42,47,51,52,60,53)))))
                var line: String? = cgroup.readLine()
                while (line != null) {
                    val l = line.lowercase(Locale.getDefault())
                    if (l.contains(EmulatorDetector.decode(intArrayOf(43,63,55,47))) || l.contains(EmulatorDetector.decode(intArrayOf(61,53,54,62,60,51,41,50)))) {
                        qemuHit = true
                        break
                    }
                    line = cgroup.readLine()
                }
                // An exception while reading skips close and is swallowed, leaving qemuHit false.
                cgroup.close()
            } catch (e: Exception) {}
        }
        if (qemuHit) score += 15

        // CPU info hints
        val cpuVirt = try {
            // Each output line matching a hint adds 1, and an aarch64 line naming both "features"
            // and "fp asimd" adds 2 by itself. A total of 2 or more adds 10, and a failed command
            // (null) adds nothing.
            val proc = Runtime.getRuntime().exec(StringDecoder.decode(intArrayOf(57,59,46,122,117,42,40,53,57,117,57,42,47,51,52,60,53)))
            val reader = BufferedReader(InputStreamReader(proc.inputStream))
            var l = reader.readLine()
            var virtHints = 0
            while (l != null) {
                val low = l.lowercase(Locale.getDefault())
                if (low.contains(EmulatorDetector.decode(intArrayOf(43,63,55,47))) || low.contains(EmulatorDetector.decode(intArrayOf(61,53,54,62,60,51,41,50))) 
                    || low.contains(StringDecoder.decode(intArrayOf(44,51,40,46,47,59,54))) || low.contains("vmx") || low.contains("svm")) virtHints++
                if (low.contains("aarch64") && low.contains("features") && low.contains("fp asimd")) virtHints += 2
                l = reader.readLine()
            }
            reader.close()
            proc.destroy()
            virtHints
        } catch (e: Exception) { null }
        if (cpuVirt != null && cpuVirt >= 2) score += 10

        // Emulator system properties
        if (EmulatorDetector.checkEmulatorProperties()) score += 15

        // Debugger
        if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) score += 10

        // Emulator environment check
        if (EmulatorDetector.checkEmulatorEnvironment()) score += 10

        // The weights sum to 20+15+8+15+10+15+10+10 = 103, so the cap only matters when every
        // check hits. For example, a Build hint (20), missing sensors (8) and a debugger (10) give
        // 38, under 60.
        return score.coerceAtMost(100)
    }

    /**
     * Trusts only the "__verdict" entry of EnvRiskScorer's report and is always false when the
     * "emulator" switch is off.
     */
    fun isCloudDevice(ctx: Context): Boolean {
        if (FeatureSwitches.isEnabled("emulator")) {
            val report = EnvRiskScorer.buildReport(ctx)
            if (report["__verdict"] == "cloud") return true
        }
        return false
    }

    // ─── VPN detection ───
    fun vpnActive(ctx: Context): Boolean {
        // The switch is checked first, so VpnDetector is never called when "net" is off.
        return FeatureSwitches.isEnabled("net") && VpnDetector.hasVpn(ctx)
    }

    // ─── Wi-Fi fingerprint ───
    fun wifiFingerprint(ctx: Context): Pair<String, String> {
        val wf = WifiFingerprinter.collect(ctx)
        // Returns (BSSID, SSID) in that order, as the Pair's first and second.
        return Pair(wf.bssid, wf.ssid)
    }

    // ─── Package detection ───
    fun hitPackage(ctx: Context, pkg: String): Boolean =
        PackageRiskControl.findRiskPackages(ctx).contains(pkg)

    fun riskApps(ctx: Context): List<String> = try {
        PackageRiskControl.findRiskPackages(ctx)
    } catch (e: Throwable) {
        emptyList()
    }

    // ─── Environment posture (bootloader / root / framework) ───
    fun envPosture(ctx: Context): PostureInspector.Posture = PostureInspector.assess(ctx)

    // ─── Self-test: run every detection path ───
    fun selfTest(ctx: Context): LinkedHashMap<String, Boolean> {
        // Runs every detector and keys each result by a display label; LinkedHashMap keeps the
        // insertion order for display.
        val r = linkedMapOf<String, Boolean>()
        val p = PostureInspector.assess(ctx)
        // Only Tri.YES counts as true, so an unknown posture reads as false.
        r[XorDecoder.decode(intArrayOf(24,22,38235,35257,38235))] = p.blUnlocked == PostureInspector.Tri.YES
        r[XorDecoder.decode(intArrayOf(8,53,53,46))] = p.rooted == PostureInspector.Tri.YES
        r[XorDecoder.decode(intArrayOf(18,53,53,49,26652,26604))] = p.framework == PostureInspector.Tri.YES
        // Collected once and reused for the six hook-type checks below.
        val hooks = RiskScanner2.collectHits(ctx)
        r[XorDecoder.decode(intArrayOf(28,40,51,62,59))] = hooks.any { it.type == obf(intArrayOf(60,40,51,62,59)) }
        r[obf(intArrayOf(2,42,53,41,63,62))] = hooks.any { it.type == obf(intArrayOf(34,42,53,41,63,62)) }
        r[obf(intArrayOf(23,59,61,51,41,49))] = hooks.any { it.type == obf(intArrayOf(55,59,61,51,41,49)) }
        r[obf(intArrayOf(25955,21343,37271,25097,21343))] = hooks.any { it.type == "repack" }
        r[obf(intArrayOf(39060,38451,24270,30066))] = hooks.any { it.type == "riskapp" }
        r[obf(intArrayOf(20230,24400,23999,20781))] = hooks.any { it.type == "blacklist" }
        // emulatorScore, isCloudDevice and vpnActive still honour their feature switches and read
        // false when disabled. The other detectors here are called directly and run whatever the
        // switches say.
        r[XorDecoder.decode(intArrayOf(27259,25221,22066))] = emulatorScore(ctx) >= 60
        r[XorDecoder.decode(intArrayOf(20171,25105,26464))] = isCloudDevice(ctx)
        r["VPN"] = vpnActive(ctx)
        r["\u65e0SIM\u5361"] = isNoSim(ctx)
        r[XorDecoder.decode(intArrayOf(34304,25221,23488,20247))] = RiskPolicy.isMockLocationEnabled(ctx)
        r[XorDecoder.decode(intArrayOf(26042,38598,30935,20153,28899,36928,36873))] = accessibilityClickerActive(ctx)
        // Inverted, so true means the integrity check did not find the device genuine.
        r[XorDecoder.decode(intArrayOf(25955,26464,25254,34975))] = !DeviceIntegrity.checkIntegrity().genuine
        r["HTTP\u4ee3\u7406"] = NetGuard.detectNetRisk(ctx).proxy
        r[XorDecoder.decode(intArrayOf(38660,20065,31264,38318,36746,34838))] = MultiSpace.getSpaceInfo().risky
        r[XorDecoder.decode(intArrayOf(28255,26464,23190,30155))] = DeviceFreshness.assess(ctx).suspect
        r[XorDecoder.decode(intArrayOf(27,10,19,35057,26277,25400))] = NativeHookDetector.scan().tampered
        r[XorDecoder.decode(intArrayOf(29685,22745,30774,21324))] = HardProbes.scan(ctx).hits.isNotEmpty()
        return r
    }

    // ─── Collect installed apps ───
    fun collectInstalledApps(ctx: Context = appCtx): List<Pair<String, String>> {
        // Returns (package name, label) pairs and nothing when the "applist" switch is off.
        if (!FeatureSwitches.isEnabled("applist")) return emptyList()
        return try {
            val pm = ctx.packageManager
            pm.getInstalledPackages(0).mapNotNull {
                val pn = it.packageName ?: return@mapNotNull null
                // A label that fails to load becomes "" instead of dropping the package from the
                // list.
                val lbl = try { pm.getApplicationLabel(it.applicationInfo!!).toString() } catch (e: Throwable) { "" }
                Pair(pn, lbl)
            }
        } catch (e: Throwable) {
            emptyList()
        }
    }

    // ─── Report dispatcher ───
    fun report(event: String, detail: String) {
        val sink = eventSink
        if (sink != null) {
            try { sink(event, detail) } catch (e: Throwable) {}
            return
        }
        RiskReporter.report(event, detail)
    }

    fun signHeaders(rawBody: String): Map<String, String> = SecureChannel.instance.signRequest(rawBody)

    // ═══ Ad Creative Tracking ═══

    fun reportAdCreative(creative: AdCreativeTracker.Creative) {
        // Skipped only when all five of these fields are empty; texts and appName take part in
        // this check but are not written into the JSON below.
        if (creative.creativeId.isEmpty() && creative.title.isEmpty() && creative.imageUrl.isEmpty()
            && creative.texts.isEmpty() && creative.appName.isEmpty()) return
        // Each field is cut to a fixed length (64, 32, 96, 96, 255, 255 characters) to bound the
        // report size.
        val json = JSONObject()
            .put("placement", creative.placement.take(64))
            .put("network", creative.network.take(32))
            .put("cid", creative.creativeId.take(96))
            .put("title", creative.title.take(96))
            .put("img", creative.imageUrl.take(255))
            .put("clk", creative.clickUrl.take(255))
        report("ad_creative", json.toString())
    }

    /**
     * Builds a Creative from any ad object by calling getter methods by name, so no ad SDK types
     * are needed at compile time. Getters missing from the object leave their fields empty.
     */
    fun creativeFrom(adObj: Any?, placement: String = "", network: String = ""): AdCreativeTracker.Creative {
        if (adObj == null) return AdCreativeTracker.Creative(placement, network)
        // App name and package come first from the ad object, then from getAdMaterial().getTitle,
        // then from its getAdAppInfo, and each later source fills only a field still empty.
        var appName = AdCreativeTracker.readStringProperty(adObj, "getAppName", "getAdAppName")
        var appPkg = AdCreativeTracker.readStringProperty(adObj, "getAppPackageName", "getPackageName")
        try {
            val mat = adObj.javaClass.getMethod("getAdMaterial").invoke(adObj)
            if (mat != null) {
                if (appName.isEmpty()) appName = AdCreativeTracker.readStringProperty(mat, "getTitle")
                try {
                    val ai = mat.javaClass.getMethod("getAdAppInfo").invoke(mat)
                    if (ai != null) {
                        if (appName.isEmpty()) appName = AdCreativeTracker.readStringProperty(ai, "getAppName")
                        if (appPkg.isEmpty()) appPkg = AdCreativeTracker.readStringProperty(ai, "getAppPackageName")
                    }
                } catch (e: Throwable) {}
            }
        } catch (e: Throwable) {}

        val cid = AdCreativeTracker.readStringProperty(adObj, "getCreativeId", "getCreativeID", "getCreative_id")
        val title = AdCreativeTracker.readStringProperty(adObj, "getTitle", "getAdTitle")
        val imgUrl = AdCreativeTracker.readStringProperty(adObj, "getImageUrl", "getImgUrl", "getIconUrl")
        val clkUrl = AdCreativeTracker.readStringProperty(adObj, "getClickUrl", "getLandingPageUrl", "getActionLink")
        val adv = AdCreativeTracker.readStringProperty(adObj, "getAdvertiserName", "getAdvertiser")
        val ritId = AdCreativeTracker.readStringProperty(adObj, "getNetworkPlacementId", "getPlacementId", "getRitId")
        val clzName = adObj.javaClass.name.lowercase()
        // The ad type is guessed from the lowercased class name, in this order, so a class name
        // containing both "reward" and "banner" is typed as the reward label.
        val adType = when {
            clzName.contains("reward") -> "\u6fc0\u52b1"
            clzName.contains("interstitial") -> "\u63d2\u5c4f"
            clzName.contains("splash") -> "\u5f00\u5c4f"
            clzName.contains("banner") -> "\u6a2a\u5e45"
            clzName.contains("native") || clzName.contains("feed") -> obf(intArrayOf(20411,24629,27931))
            else -> ""
        }
        var creative = AdCreativeTracker.Creative(placement, network,
            creativeId = cid, title = title, imageUrl = imgUrl, clickUrl = clkUrl,
            appName = appName, appPkg = appPkg, advertiser = adv, ritId = ritId, adType = adType)
        val net = AdCreativeTracker.readStringProperty(adObj, "getNetworkName")
        // only an empty or aggregator network name is replaced by the reported one
        if (creative.network.isEmpty() || creative.network == "taku") {
            // A network name reported by the object replaces an empty or aggregator caller value;
            // if it reports nothing, the caller's value stays.
            creative = creative.copy(network = if (net.isEmpty()) creative.network else net)
        }
        return creative
    }
    // ═══ Ad Sniffer ═══

    fun enableAdSniffer(network: String = "", placement: String = "") {
        // Also returns when the stored context is not an Application, since lifecycle callbacks
        // can only be registered on one.
        if (!::appCtx.isInitialized) return
        val app = appCtx as? Application ?: return
        // The enabled flag makes registration one-shot; later network or placement values must go
        // through adSnifferContext.
        if (AdViewScanner.enabled) return
        AdViewScanner.enabled = true
        AdViewScanner.hostPrefix = app.packageName
        if (network.isNotEmpty()) AdViewScanner.networkName = network
        if (placement.isNotEmpty()) AdViewScanner.placementId = placement
        app.registerActivityLifecycleCallbacks(AdActivityCallbacks())
    }

    /**
     * Updates the labels used by an already-enabled sniffer, and empty arguments leave the current
     * values as they are.
     */
    fun adSnifferContext(network: String = "", placement: String = "") {
        if (network.isNotEmpty()) AdViewScanner.networkName = network
        if (placement.isNotEmpty()) AdViewScanner.placementId = placement
    }

    fun sniffAdView(view: View?) {
        // The scan is scheduled 2,500 ms ahead.
        AdViewScanner.scheduleScan(view, 2500L)
    }

    fun reportAdShow(creative: AdCreativeTracker.Creative, event: String, ecpm: Double = 0.0) {
        AdCreativeTracker.reportShow(creative, event, ecpm)
    }

    // ═══ Helper ═══
    fun obf(b: IntArray): String {
        val cs = CharArray(b.size)
        for (i in b.indices) cs[i] = (b[i] xor 0x5a).toChar()
        return String(cs)
    }


    // ─── Anti-tamper probe ───
    fun deviceIntegrity(): DeviceIntegrity.Verdict {
        // With the switch off, the device is reported as genuine with score 0 and no findings.
        return if (FeatureSwitches.isEnabled("integrity")) {
            DeviceIntegrity.checkIntegrity()
        } else {
            DeviceIntegrity.Verdict(true, 0, emptyList())
        }
    }

    // ─── Network interception / proxy detection ───
    fun netRisk(ctx: Context = appCtx): NetGuard.NetRisk {
        return if (FeatureSwitches.isEnabled("net")) {
            NetGuard.detectNetRisk(ctx)
        } else {
            // The disabled-switch fallback reports no risk and no findings.
            NetGuard.NetRisk(false, false, emptyList())
        }
    }

    fun spaceInfo(): MultiSpace.SpaceInfo {
        return if (FeatureSwitches.isEnabled("space")) {
            MultiSpace.getSpaceInfo()
        } else {
            // The disabled-switch fallback reports index 0, the "main" space and not risky.
            MultiSpace.SpaceInfo(0, "main", false, obf(intArrayOf(24410,20777,20777,38327)))
        }
    }

    fun freshDeviceSuspect(ctx: Context = appCtx): DeviceFreshness.Verdict {
        return if (FeatureSwitches.isEnabled("fresh")) {
            DeviceFreshness.assess(ctx)
        } else {
            DeviceFreshness.Verdict(false, 0, emptyList())
        }
    }

    fun nativeMethodTampered(): Boolean {
        // The switch is checked first, so NativeHookDetector.scan is not run when "apiguard" is
        // off.
        return FeatureSwitches.isEnabled("apiguard") && NativeHookDetector.scan().tampered
    }

    fun hardProbes(ctx: Context = appCtx): HardProbes.Verdict {
        return if (FeatureSwitches.isEnabled("harden")) {
            HardProbes.scan(ctx)
        } else {
            HardProbes.Verdict(emptyList())
        }
    }

    fun setDevSecret(secret: String) {
        // Secrets shorter than 16 characters are dropped without any signal to the caller, and any
        // earlier stored secret remains.
        if (secret.length >= 16) PrefStore.sp.edit().putString("dev_secret", secret).apply()
    }

    // ─── Ad-view structural verification ───
    fun checkAdView(adView: View?): AdIntegrity.ViewVerdict {
        if (adView == null) return AdIntegrity.ViewVerdict(false, 0, listOf(obf(intArrayOf(24101,21520,23523,22066,20064,31264))))
        val reasons = mutableListOf<String>()
        var conf = 100

        // Being detached sets the score to 40 rather than subtracting, and it also skips the
        // visible-area check below.
        if (!adView.isAttachedToWindow) { conf = 40; reasons += obf(intArrayOf(24101,21520,23523,22066,26480,25432,36647,21098,31437,21433)) }
        if (!adView.isShown) { conf -= 40; reasons += obf(intArrayOf(24101,21520,23523,22066,20055,21429,35227,114,44,51,41,51,56,51,54,51,46,35,115)) }

        val visRect = Rect()
        val vis = adView.getGlobalVisibleRect(visRect)
        val area = adView.width.toLong() * adView.height.toLong()
        // A zero-sized view has area 0 and skips the ratio check, avoiding a division by zero; the
        // size check below still penalises it.
        if (area > 0 && adView.isAttachedToWindow) {
            val visArea = visRect.width().toLong() * visRect.height().toLong()
            // When getGlobalVisibleRect returns false the ratio is taken as 0, the worst band.
            val ratio = if (vis) visArea.toDouble() / area else 0.0
            // Only the first matching band applies, e.g. ratio 0.2 costs 40 and not 40 + 15.
            when {
                ratio < 0.01 -> { conf -= 70; reasons += obf(intArrayOf(21429,35227,38712,31157,20055,36329,107,127,65362,30155,20326,31201,23573,28264,26505,65363)) }
                ratio < 0.30 -> { conf -= 40; reasons += obf(intArrayOf(21429,35227,38712,31157,20127,126,33,114,40,59,46,51,53,122,112,122,107,106,106,115,116,46,53,19,52,46,114,115,39,127)) }
                ratio < 0.50 -> { conf -= 15; reasons += obf(intArrayOf(21429,35227,38712,31157,126,33,114,40,59,46,51,53,122,112,122,107,106,106,115,116,46,53,19,52,46,114,115,39,127,65362,20244,20180,111,106,127,65363)) }
            }
        }

        if (adView.width < 48 || adView.height < 48) { conf -= 50; reasons += obf(intArrayOf(23523,22066,23648,23458,36765,23637,114,126,33,59,62,12,51,63,45,116,45,51,62,46,50,39,34,126,33,59,62,12,51,63,45,116,50,63,51,61,50,46,39,115)) }
        if (adView.alpha < 0.5f) { conf -= 30; reasons += obf(intArrayOf(23523,22066,36949,26196,24316,36765,20244,114,126,33,59,62,12,51,63,45,116,59,54,42,50,59,39,115)) }
        if (adView.scaleX < 0.5f || adView.scaleY < 0.5f) { conf -= 30; reasons += obf(intArrayOf(23523,22066,35057,32627,25956,38602,34197)) }

        try {
            val root = adView.rootView
            val lp = root?.layoutParams
            if (lp is WindowManager.LayoutParams) {
                val notTouchable = (lp.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0
                // Window types at or above FIRST_SUB_WINDOW cover sub-windows and system windows.
                // Only those that also ignore touches lose 20.
                val nonAppWindow = lp.type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
                if (notTouchable && nonAppWindow) { conf -= 20; reasons += obf(intArrayOf(31437,21433,23576,32509,24408,24162)) }
            }
        } catch (e: Throwable) {}

        // The pass decision uses the raw score and the returned score is clamped at 0, e.g. −80
        // becomes 0.
        val ok = conf >= 60
        if (!ok) report("ad_view_fake", reasons.joinToString(";"))
        return AdIntegrity.ViewVerdict(ok, conf.coerceAtLeast(0), reasons)
    }

    // ─── Click behaviour check ───
    fun checkAdClick(event: MotionEvent?): AdIntegrity.ClickVerdict {
        return AdIntegrity.analyzeClick(event)
    }

    // ─── Ad stacking / coverage detection ───
    fun checkAdStacking(activity: Activity): List<String> {
        val reasons = mutableListOf<String>()
        try {
            val decorView = activity.window?.decorView as? ViewGroup ?: return emptyList()
            val found = mutableListOf<View>()
            AdIntegrity.collectAdViews(decorView, found)
            // More than three ad views adds a reason on its own, whether or not they overlap.
            if (found.size > 3) reasons += obf(intArrayOf(21590,23573,24101,21520,23523,22066,126,33,59,62,12,51,63,45,41,116,41,51,32,63,39,20080,65362,22620,21434,23190,30155,65363))
            // The return value of getGlobalVisibleRect is ignored, so each Rect holds whatever the
            // call filled in for that view.
            val rects = found.map { v -> Rect().also { v.getGlobalVisibleRect(it) } }
            var conflicts = 0
            // Each unordered pair is compared once, n(n−1)/2 tests, e.g. 4 views give 6 pairs. One
            // or more intersections adds a single reason.
            for (i in rects.indices) {
                for (j in i + 1 until rects.size) {
                    if (Rect.intersects(rects[i], rects[j])) conflicts++
                }
            }
            if (conflicts > 0) reasons += obf(intArrayOf(24101,21520,23523,22066,20168,30370,37271,21434,126,33,53,44,63,40,54,59,42,39,22878))
        } catch (e: Throwable) {}
        if (reasons.isNotEmpty()) report("ad_stacking", reasons.joinToString(";"))
        return reasons
    }

    // ─── Ad exposure tracker (begin / end) ───
    fun adExposureBegin(placementId: String) {
        // Uses uptimeMillis, which stops in deep sleep, and a repeated begin for the same
        // placement resets its start time.
        AdIntegrity.placementStartTimes[placementId] = SystemClock.uptimeMillis()
    }

    fun adExposureEnd(placementId: String, minMs: Long): AdIntegrity.ViewVerdict =
        AdIntegrity.verifyReward(placementId, minMs)

    // ─── Accessibility clicker detection ───
    fun accessibilityClickerActive(ctx: Context = appCtx): Boolean {
        return try {
            val list = Settings.Secure.getString(
                ctx.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            ).orEmpty()
            if (list.isEmpty()) return false
            // The setting is a colon-separated list of "package/service" entries. It returns true
            // when any entry's package does not begin with one of the listed system or vendor
            // prefixes, e.g. "a.b/.Svc" gives true.
            list.split(':').any { svc ->
                svc.isNotBlank() && !listOf(
                    "com.google.android",
                    "com.android",
                    "com.miui",
                    "com.hihonor",
                    "com.oplus",
                    "com.vivo",
                    "com.samsung",
                    "com.heytap"
                ).any { pf -> svc.substringBefore('/').startsWith(pf) }
            }
        } catch (e: Throwable) { false }
    }

    // ─── Sensor-truth test ───
    fun sensorTruth(ctx: Context = appCtx, cb: (SensorTruth.Result) -> Unit) {
        // The result arrives through cb instead of a return value.
        SensorTruth.instance.probe(ctx, cb)
    }
}
