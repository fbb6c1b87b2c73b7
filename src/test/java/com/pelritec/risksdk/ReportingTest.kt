package com.pelritec.risksdk

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import app.risk.FeatureSwitches
import app.risk.InstallTracker
import app.risk.PackageRiskControl
import app.risk.PrefStore
import app.risk.RiskEventQueue
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.RiskServer

/** init, report, the event queue, the status and package syncs and signing, against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class ReportingTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val secret = "0123456789abcdef-dev"
    private val server = RiskServer(0, secret)

    @Before fun setUp() {
        server.start()
        // the SDK is one object per process: start each test from a fresh queue and receiver
        RiskEventQueue.queueDir = null
        RiskSdk.eventSink = null
        InstallTracker.registered = false
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-1")
    }

    @After fun tearDown() = server.stop()

    private fun initSdk(reportUrl: String = server.url("/report")) {
        RiskSdk.init(app, RiskSdk.Config(
            reportUrl = reportUrl,
            deviceWhiteUrl = server.url("/device/status"),
            pkgListUrl = server.url("/pkg/list"),
            tokenProvider = { "tok-1" },
        ))
        // let the status sync that init starts finish first
        await { PrefStore.sp.getLong("dev_blocked_ts", 0L).takeIf { it > 0 } }
        synchronized(RiskSdk) {}
    }

    private fun received(event: String) = server.events().filter { it["event"] == event }

    private fun queued() = File(app.filesDir, "rcx_q").listFiles()!!.map { it.readText() }

    @Test fun initRestoresCloudPackagesAndReportQueuesTheEvent() {
        app.getSharedPreferences("risk_sdk", 0).edit().putString("pkg_cloud", "com.cloud.a,,com.cloud.b").commit()
        RiskSdk.init(app, RiskSdk.Config())
        assertTrue(PackageRiskControl.userRiskPackages.containsAll(listOf("com.cloud.a", "com.cloud.b")))
        assertFalse(PackageRiskControl.userRiskPackages.contains(""))

        RiskSdk.report("login", "user=7")
        // with no report URL the event waits in the queue folder with its full budget
        assertEquals(listOf("5\nlogin\nuser=7"), queued())
    }

    @Test fun reportReachesTheServerUnlessEventSinkTakesIt() {
        initSdk()
        RiskSdk.report("login", "user=7")
        val sent = await { received("login").firstOrNull() }
        assertEquals("user=7", sent["detail"])
        assertEquals("tok-1", sent["token"])
        assertTrue(sent["event_ts"]!!.toLong() > 0)
        await { queued().isEmpty().takeIf { it } }

        val sink = SinkEvents()
        RiskSdk.report("logout", "user=7")
        assertEquals(listOf("user=7"), sink.named("logout"))
        assertTrue(queued().isEmpty())
        RiskSdk.eventSink = null
    }

    @Test fun anUnsentEventLosesOneTryPerDrainAndIsDroppedAfterItsLast() {
        val closedPort = ServerSocket(0).use { it.localPort }
        initSdk(reportUrl = "http://127.0.0.1:$closedPort/report")
        RiskSdk.report("pay", "order=1")
        await { queued().singleOrNull()?.takeIf { it == "4\npay\norder=1" } }
        for (left in 3 downTo 1) {
            RiskEventQueue.drain()
            await { queued().singleOrNull()?.takeIf { it == "$left\npay\norder=1" } }
        }
        RiskEventQueue.drain()
        await { queued().isEmpty().takeIf { it } }
    }

    @Test fun syncBlockedStatusFollowsTheServer() {
        server.block("dev-1", "fraud ring")
        initSdk()
        val seen = mutableListOf<String>()
        RiskSdk.syncBlockedStatus(force = true) { seen += it }
        assertTrue(RiskSdk.isBlocked())
        assertEquals("fraud ring", RiskSdk.blockedReason())
        assertEquals(listOf("fraud ring"), seen)

        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev-2")
        RiskSdk.syncBlockedStatus(force = true) { seen += it }
        assertFalse(RiskSdk.isBlocked())
        assertEquals(1, seen.size)
    }

    @Test fun anAnswerSignedWithAnotherSecretIsRefused() {
        initSdk()
        server.block("dev-1", "fraud ring")
        RiskSdk.setDevSecret("another-secret-of-16")
        RiskSdk.syncBlockedStatus(force = true)
        assertFalse(RiskSdk.isBlocked())

        RiskSdk.setDevSecret(secret)
        RiskSdk.syncBlockedStatus(force = true)
        assertTrue(RiskSdk.isBlocked())
    }

    @Test fun syncRiskPackagesStoresSwitchesAndFlagsInstalledPackages() {
        server.addPackage("com.risky.tool")
        server.addPackage("com.risky.absent")
        server.setSwitch("applist", 0)
        install("com.risky.tool")
        initSdk()
        RiskSdk.syncRiskPackages()
        await { PackageRiskControl.userRiskPackages.contains("com.risky.absent").takeIf { it } }

        assertFalse(FeatureSwitches.isEnabled("applist"))
        assertTrue(FeatureSwitches.isEnabled("net"))
        assertTrue(RiskSdk.hitPackage(app, "com.risky.tool"))
        assertFalse(RiskSdk.hitPackage(app, "com.risky.absent"))
        assertTrue(RiskSdk.riskApps(app).contains("com.risky.tool"))
        assertEquals(emptyList<Pair<String, String>>(), RiskSdk.collectInstalledApps(app))
    }

    @Test fun syncRiskPackagesSurvivesAnAnswerThatIsNotJson() {
        val asked = AtomicInteger()
        val page = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                asked.incrementAndGet()
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.use { it.write("<html>busy</html>".toByteArray()) }
            }
            start()
        }
        val crashes = java.util.Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            RiskSdk.init(app, RiskSdk.Config(pkgListUrl = "http://127.0.0.1:${page.address.port}/pkg/list"))
            RiskSdk.syncRiskPackages()
            // OpenClient asks first, then the raw form POST
            await { asked.get().takeIf { it == 2 } }
            Thread.sleep(300)
            assertEquals(emptyList<Throwable>(), crashes)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
            page.stop(0)
        }
    }

    @Test fun signHeadersNeedADevSecretOfSixteenCharacters() {
        RiskSdk.init(app, RiskSdk.Config())
        assertEquals(emptyMap<String, String>(), RiskSdk.signHeaders("a=1"))
        RiskSdk.setDevSecret("too-short")
        assertEquals(emptyMap<String, String>(), RiskSdk.signHeaders("a=1"))

        RiskSdk.setDevSecret(secret)
        val h = RiskSdk.signHeaders("a=1")
        val bodyMd5 = java.security.MessageDigest.getInstance("MD5").digest("a=1".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            .doFinal("${h["x-ts"]}\n${h["x-nonce"]}\n$bodyMd5".toByteArray()).joinToString("") { "%02x".format(it) }
        assertEquals(mac, h["x-sign"])
    }

    @Test fun anAppShownInAnAdAndThenInstalledReportsAdInstall() {
        initSdk()
        RiskSdk.reportAdShow(AdCreativeTracker.Creative(title = "Farm", appPkg = "com.shown.farm"), "show")
        RiskSdk.reportAdShow(AdCreativeTracker.Creative(title = "Race", appPkg = "com.shown.race"), "click")

        install("com.shown.farm")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.shown.farm")))
        shadowOf(Looper.getMainLooper()).idle()
        val viaBroadcast = await { received("ad_install").firstOrNull() }["detail"]!!
        assertTrue(viaBroadcast, viaBroadcast.startsWith("pkg=com.shown.farm|via=broadcast|title=Farm"))

        install("com.shown.race")
        install("com.never.shown")
        InstallTracker.reconcileSnapshot(app)
        val installs = await { received("ad_install").takeIf { it.size == 2 } }
        assertTrue(installs[1]["detail"]!!.startsWith("pkg=com.shown.race|via=poll"))
        assertTrue(installs[1]["detail"]!!.endsWith("clicked=1"))
        Thread.sleep(300)
        assertTrue(server.events().none { it["detail"]!!.contains("com.never.shown") })
    }
}
