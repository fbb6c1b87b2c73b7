/*
 * Runs RiskSdk's device and environment checks against states set through Robolectric's shadows:
 * system properties, settings, Build fields, telephony, connectivity, Wi-Fi, sensors and process
 * uid. setUp re-inits RiskSdk with a default Config and a new SinkEvents recorder for each test,
 * and the recorded events are compared with the verdicts. Feature switches and gate flags are read
 * from PrefStore's SharedPreferences, so tests edit that file to show a check turning off. The
 * watchdog and the sensor probe finish later, so their tests advance the main looper and wait for
 * the result.
 */
package com.pelritec.risksdk

import android.Manifest
import android.app.Application
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import android.provider.Settings
import android.telephony.TelephonyManager
import app.risk.NativeHookDetector
import app.risk.PrefStore
import app.risk.RuntimeScanner
import app.risk.RiskScanner
import app.risk.XorDecoder
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowWifiInfo

/** The detection jobs, each on a device state set through Robolectric's shadows. */
@RunWith(RobolectricTestRunner::class)
class DeviceChecksTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var events: SinkEvents

    @Before fun setUp() {
        RiskSdk.init(app, RiskSdk.Config())
        events = SinkEvents()
    }

    @After fun tearDown() {
        RiskSdk.eventSink = null
    }

    /**
     * Stores feat_switches as a JSON object with one key set to 0, replacing the whole value, so
     * only that one switch is off; commit writes it before the next check reads it.
     */
    private fun switchOff(key: String) = PrefStore.sp.edit().putString("feat_switches", "{\"$key\":0}").commit()

    @Test fun gateDetectFlagsDeveloperModeAndForeignAccessibilityUnlessWhitelisted() {
        // On Robolectric's default device nothing trips the gate.
        assertEquals(emptyList<RiskScanner.Violation>(), RiskSdk.gateDetect(app))
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.google.android.marvin.talkback/.TalkBackService:com.clicker.auto/.ClickService")
        val found = RiskSdk.gateDetect(app)
        assertEquals(listOf("dev", "a11y"), found.map { it.type })
        assertEquals("开发者模式已开启", found[0].detail)
        assertEquals("com.clicker.auto（com.clicker.auto）", found[1].detail)

        // env_gate_dev=false turns off the developer-mode gate alone, and a11y is still flagged.
        PrefStore.sp.edit().putBoolean("env_gate_dev", false).commit()
        assertEquals(listOf("a11y"), RiskSdk.gateDetect(app).map { it.type })
        // A whiteProvider answering true clears every violation, even the a11y one still set.
        RiskSdk.init(app, RiskSdk.Config(whiteProvider = { true }))
        assertEquals(emptyList<RiskScanner.Violation>(), RiskSdk.gateDetect(app))
    }

    @Test fun hookScanAndTheWatchdogReportAnUnlockedBootloader() {
        // flash.locked=0 must give a blunlock hit quoting the property, next to an envposture hit.
        ShadowSystemProperties.override("ro.boot.flash.locked", "0")
        val hits = RiskSdk.hookScan(app)
        assertTrue(hits.any { it.type == "blunlock" && it.detail.contains("ro.boot.flash.locked=0") })
        assertTrue(hits.any { it.type == "envposture" })

        // The one-shot flag is cleared so startWatchdog schedules its scan again even if an
        // earlier test ran it.
        RuntimeScanner.scanned = false
        RiskSdk.startWatchdog(app)
        // 44 s of looper time is not enough: no blunlock event after a 300 ms real wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44))
        Thread.sleep(300)
        assertTrue(events.named("blunlock").isEmpty())
        // One more second runs the delayed scan, which works on its own thread, so await polls
        // until blunlock shows up; the delay is thus over 44 s and at most 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        await { events.named("blunlock").firstOrNull() }
    }

    @Test fun simInfoCountsReadySlotsAndAnUnknownStateIsNotNoSim() {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        // Robolectric's default TelephonyManager reports one ready slot.
        assertEquals(1, RiskSdk.simInfo(app).inserted)
        assertFalse(RiskSdk.isNoSim(app))

        // With slot 0 absent and no state in doubt, isSimAbsent's rule (certain and zero inserted)
        // holds, and gateDetect flags nosim.
        tm.setSimState(0, TelephonyManager.SIM_STATE_ABSENT)
        assertTrue(RiskSdk.isNoSim(app))
        assertEquals(listOf("nosim"), RiskSdk.gateDetect(app).map { it.type })

        // UNKNOWN sets uncertain, so a failed read is not taken for an empty SIM tray.
        tm.setSimState(0, TelephonyManager.SIM_STATE_UNKNOWN)
        assertTrue(RiskSdk.simInfo(app).uncertain)
        assertFalse(RiskSdk.isNoSim(app))
    }

    @Test fun emulatorScoreAddsEachTraitOnceAndACloudDeviceLacksSimAndTelephony() {
        // base is whatever this device already scores, so each step checks only the rise.
        val base = RiskSdk.emulatorScore(app)
        // real phones set qemu.hw.mainkeys to turn on on-screen keys
        ShadowSystemProperties.override("qemu.hw.mainkeys", "0")
        // mainkeys set to 0 adds nothing.
        assertEquals(base, RiskSdk.emulatorScore(app))
        ShadowBuild.setModel(XorDecoder.decode(intArrayOf(63, 55, 47, 54, 59, 46, 53, 40)))
        ShadowBuild.setProduct(XorDecoder.decode(intArrayOf(44, 56, 53, 34, 98, 108, 42)))
        // Model and product, set to values built with XorDecoder, add 20 between them.
        assertEquals(base + 20, RiskSdk.emulatorScore(app))
        ShadowSystemProperties.override("ro.hardware", XorDecoder.decode(intArrayOf(61, 53, 54, 62, 60, 51, 41, 50)))
        ShadowSystemProperties.override("ro.kernel.qemu.gles", "1")
        // ro.hardware and ro.kernel.qemu.gles, which EmulatorDetector.checkEmulatorProperties
        // lists, add 30 more.
        assertEquals(base + 50, RiskSdk.emulatorScore(app))
        switchOff("emulator")
        // With the emulator switch off the score is 0 whatever traits are set; removing
        // feat_switches restores the default.
        assertEquals(0, RiskSdk.emulatorScore(app))
        PrefStore.sp.edit().remove("feat_switches").commit()

        assertFalse(RiskSdk.isCloudDevice(app))
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setSimState(0, TelephonyManager.SIM_STATE_ABSENT)
        // Removing the SIM alone turns this device into a cloud device.
        assertTrue(RiskSdk.isCloudDevice(app))
    }

    @Test fun vpnActiveAndNetRiskReadTheActiveNetworkAndTheSystemProxy() {
        assertFalse(RiskSdk.vpnActive(app))
        assertEquals(NetGuard.NetRisk(false, false, emptyList()), RiskSdk.netRisk(app))

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // Gives the active network, which VpnDetector.hasVpn reads, the VPN transport.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Proxies are JVM system properties that NetGuard.detectNetRisk turns into
        // scheme.proxy=host:port after "vpn"; the finally clears them so later tests see no proxy.
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "8888")
        try {
            assertTrue(RiskSdk.vpnActive(app))
            assertEquals(NetGuard.NetRisk(true, true, listOf("vpn", "https.proxy=127.0.0.1:8888")), RiskSdk.netRisk(app))
        } finally {
            System.clearProperty("https.proxyHost")
            System.clearProperty("https.proxyPort")
        }
    }

    @Test fun wifiFingerprintNeedsLocationPermission() {
        val wm = app.getSystemService(WifiManager::class.java)!!
        wm.isWifiEnabled = true
        shadowOf(wm).setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setBSSID("AA:BB:CC:01:02:03")
            shadowOf(it).setSSID("Home")
        })
        // Without a location permission both BSSID and SSID come back empty.
        assertEquals("" to "", RiskSdk.wifiFingerprint(app))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        // With coarse location the BSSID comes back lower-cased and the SSID as set.
        assertEquals("aa:bb:cc:01:02:03" to "Home", RiskSdk.wifiFingerprint(app))
    }

    @Test fun collectInstalledAppsListsPackagesWithLabels() {
        install("com.example.notes", "Notes")
        assertTrue(RiskSdk.collectInstalledApps(app).contains("com.example.notes" to "Notes"))
    }

    @Test fun envPostureTellsUnlockedLockedAndUnknownApart() {
        // With no boot properties set the answer is UNKNOWN rather than NO.
        assertEquals(PostureInspector.Tri.UNKNOWN, RiskSdk.envPosture(app).blUnlocked)
        ShadowSystemProperties.override("ro.boot.flash.locked", "1")
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "green")
        // Locked flash plus a green verified-boot state give NO.
        assertEquals(PostureInspector.Tri.NO, RiskSdk.envPosture(app).blUnlocked)
        // orange alone turns it to YES although flash stays locked, and it leads the evidence.
        ShadowSystemProperties.override("ro.boot.verifiedbootstate", "orange")
        val p = RiskSdk.envPosture(app)
        assertEquals(PostureInspector.Tri.YES, p.blUnlocked)
        assertEquals("verifiedbootstate=orange", p.evidence.first())
        assertEquals(PostureInspector.Tri.NO, p.framework)
    }

    @Test fun selfTestRunsEveryDetector() {
        // With mock locations on, the selfTest map has 21 entries, the entry under the
        // XorDecoder-built key is true and VPN is false.
        Settings.Secure.putInt(app.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 1)
        val r = RiskSdk.selfTest(app)
        assertEquals(21, r.size)
        assertEquals(true, r[XorDecoder.decode(intArrayOf(34304, 25221, 23488, 20247))])
        assertEquals(false, r["VPN"])
    }

    @Test fun deviceIntegrityNeedsBrandAndProductInTheFingerprint() {
        ShadowBuild.setBrand("acme")
        ShadowBuild.setProduct("widget")
        ShadowBuild.setDevice("widget")
        // Brand, product and device match the fingerprint's leading acme/widget/widget, so the
        // device is genuine.
        ShadowBuild.setFingerprint("acme/widget/widget:15/AP3A/1:user/release-keys")
        assertTrue(RiskSdk.deviceIntegrity().genuine)

        // Another brand and product in the fingerprint give score 50 and one device_fake event.
        ShadowBuild.setFingerprint("other/thing/thing:15/AP3A/1:user/release-keys")
        val v = RiskSdk.deviceIntegrity()
        assertFalse(v.genuine)
        assertEquals(50, v.score)
        assertEquals(1, events.named("device_fake").size)
    }

    @Test fun spaceInfoTellsTheSpaceByUserId() {
        assertEquals("main", RiskSdk.spaceInfo().kind)
        // The user id is uid / 100000: 99910123 gives user 999, told as clone_miui with the flag
        // set, and 1210123 gives user 12, told as privacy.
        ShadowProcess.setUid(99910123)
        assertEquals(MultiSpace.SpaceInfo(999, "clone_miui", true, RiskSdk.spaceInfo().evidence), RiskSdk.spaceInfo())
        ShadowProcess.setUid(1210123)
        assertEquals("privacy", RiskSdk.spaceInfo().kind)
    }

    @Test fun freshDeviceSuspectNeedsFewAppsBesideItsOtherSignals() {
        // only this app, an empty gallery and a boot moments ago
        val v = RiskSdk.freshDeviceSuspect(app)
        assertTrue(v.suspect)
        // Score 50, and one fresh_device event listing the evidence joined with ";".
        assertEquals(50, v.score)
        assertEquals(listOf(v.evidence.joinToString(";")), events.named("fresh_device"))

        // 24 more packages clear the verdict to score 0 with no evidence, though the gallery and
        // boot time are unchanged.
        repeat(24) { install("com.example.app$it") }
        assertEquals(DeviceFreshness.Verdict(false, 0, emptyList()), RiskSdk.freshDeviceSuspect(app))
    }

    @Test fun nativeMethodTamperedFollowsTheScanAndItsSwitch() {
        // Robolectric strips the native flag of SystemClock.elapsedRealtime, so the scan finds that one
        // alone: the methods behind Class.forName, Throwable.getStackTrace and Object.hashCode are ART's
        assertTrue(RiskSdk.nativeMethodTampered())
        assertEquals(1, NativeHookDetector.scan().evidence.size)
        // With the apiguard switch off the answer is false, though the scan still finds that
        // method.
        switchOff("apiguard")
        assertFalse(RiskSdk.nativeMethodTampered())
    }

    @Test fun hardProbesReportTheirHits() {
        val hits = RiskSdk.hardProbes(app).hits
        assertTrue(hits.isNotEmpty())
        assertEquals(listOf(hits.joinToString(";")), events.named("hard_probe"))
        // With the harden switch off no hits come back.
        switchOff("harden")
        assertTrue(RiskSdk.hardProbes(app).hits.isEmpty())
    }

    @Test fun accessibilityClickerActiveIgnoresVendorServices() {
        assertFalse(RiskSdk.accessibilityClickerActive(app))
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        // TalkBack and com.miui.voice are vendor services and ignored; a.b is not, so it turns the
        // answer true.
        Settings.Secure.putString(app.contentResolver, key, "com.google.android.marvin.talkback/.TalkBack:com.miui.voice/.Svc")
        assertFalse(RiskSdk.accessibilityClickerActive(app))
        Settings.Secure.putString(app.contentResolver, key, "com.miui.voice/.Svc:a.b/.Svc")
        assertTrue(RiskSdk.accessibilityClickerActive(app))
    }

    @Test fun sensorTruthJudgesTheAccelerometerStream() {
        // With no accelerometer the probe is never real.
        assertFalse(probe(null).real)

        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        shadowOf(sm).addSensor(accel)
        // A constant magnitude of 9.8 has zero variance and fails; drop(1) skips the event the
        // earlier no-sensor probe raised.
        val flat = probe { 9.8f }
        assertFalse(flat.real)
        assertEquals(0.0, flat.variance, 1e-9)
        assertEquals(listOf(flat.evidence), events.named("sensor_fake").drop(1))

        // Magnitudes cycling over 9.8, 10.1, 10.4, 10.7 and 11.0 pass, and all 40 samples count.
        val varying = probe { i -> 9.8f + (i % 5) * 0.3f }
        assertTrue(varying.real)
        assertEquals(40, varying.samples)
    }

    /** Runs one probe, feeding 40 samples of [magnitude] when given; the cached result is cleared first. */
    private fun probe(magnitude: ((Int) -> Float)?): SensorTruth.Result {
        // Sets the instance's lastResult to null by reflection.
        SensorTruth::class.java.getDeclaredField("lastResult").apply { isAccessible = true }.set(SensorTruth.instance, null)
        var result: SensorTruth.Result? = null
        RiskSdk.sensorTruth(app) { result = it }
        if (magnitude != null) {
            val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            val accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)!!
            // Only z is set, so each sample's vector length is magnitude(i).
            repeat(40) { i ->
                shadowOf(sm).sendSensorEventToListeners(
                    SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(0f, 0f, magnitude(i))).build())
            }
            // No result yet once the samples are in; it is delivered on the main looper within
            // 1200 ms.
            assertNull(result)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200))
        }
        // With no samples fed the result must already be there, since nothing is idled in that
        // case.
        return result!!
    }
}
