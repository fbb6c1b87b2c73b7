/*
 * Drives RiskSdk's ad checks under Robolectric and compares each verdict, and the events it
 * reports, with what the case expects. Every test starts from a fresh RiskSdk.init and a new
 * SinkEvents recorder. tearDown clears RiskSdk.eventSink so nothing from one test stays installed
 * for the next. Screens are real activities whose views get laid out by idling the main looper.
 * The exposure and sniffer checks advance that looper's clock with idle instead of waiting, while
 * the touch test sleeps on its own thread between taps.
 */
package com.pelritec.risksdk

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.risk.AdViewScanner
import com.bytedance.ads.RewardAdActivity
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The ad jobs: view, click, stacking and exposure checks, creative reports, the sniffer and touch behaviour. */
@RunWith(RobolectricTestRunner::class)
class AdJobsTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var events: SinkEvents

    /**
     * Its simple name contains "AdView", which is what AdIntegrity.collectAdViews matches on, so
     * these frames count as ad views without any ad SDK class.
     */
    class BannerAdView(ctx: Context) : FrameLayout(ctx)

    @Before fun setUp() {
        RiskSdk.init(app, RiskSdk.Config())
        events = SinkEvents()
    }

    @After fun tearDown() {
        RiskSdk.eventSink = null
    }

    /**
     * Advances the main looper's clock by ms and runs everything due by then; idle(0) runs only
     * what is already due, such as the pending layout pass.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Hosts the given views, each with its own params, in a FrameLayout set as content of a
     * started activity, then idles once so they are measured and placed before a check reads their
     * bounds.
     */
    private fun activityWith(vararg views: Pair<View, FrameLayout.LayoutParams>): Activity {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(FrameLayout(activity).apply { views.forEach { (v, lp) -> addView(v, lp) } })
        idle(0)
        return activity
    }

    /**
     * A square of size px placed left px from the frame's edge, all at top 0; at(0, 100) and
     * at(50, 100) share x 50..100, while at(0, 100) and at(150, 100) do not meet.
     */
    private fun at(left: Int, size: Int) = FrameLayout.LayoutParams(size, size).apply { leftMargin = left }

    @Test fun checkAdViewFailsAHiddenSpeckAndPassesAShownBanner() {
        // Laid out by hand but never attached to a window, and drawn at 30% opacity; the test
        // fixes only that it fails with confidence 0, not which reasons it gets.
        val speck = View(app).apply { alpha = 0.3f; layout(0, 0, 20, 20) }
        val bad = RiskSdk.checkAdView(speck)
        assertFalse(bad.ok)
        assertEquals(0, bad.confidence)
        // One ad_view_fake event whose detail is those same reasons joined with ";".
        assertEquals(listOf(bad.reasons.joinToString(";")), events.named("ad_view_fake"))

        val banner = View(app)
        activityWith(banner to at(0, 200))
        // Attached, opaque and 200 px square, the banner passes with full confidence and no
        // reasons.
        assertEquals(AdIntegrity.ViewVerdict(true, 100, emptyList()), RiskSdk.checkAdView(banner))
    }

    @Test fun checkAdClickPassesAFingerTapAndFailsAnInjectedOne() {
        val props = arrayOf(MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_FINGER })
        val coords = arrayOf(MotionEvent.PointerCoords().apply { x = 50f; y = 80f; pressure = 0.6f; size = 0.1f })
        // After the coords come metaState 0, buttonState 0, x and y precision 1, deviceId 3,
        // edgeFlags 0, the touchscreen source and flags 0, so a finger with pressure 0.6 and size
        // 0.1 trips none of analyzeClick's four checks.
        val tap = MotionEvent.obtain(0L, 60L, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1f, 1f, 3, 0,
            InputDevice.SOURCE_TOUCHSCREEN, 0)
        assertEquals(AdIntegrity.ClickVerdict(true, 100, emptyList()), RiskSdk.checkAdClick(tap))

        props[0].toolType = MotionEvent.TOOL_TYPE_UNKNOWN
        coords[0].pressure = 0f
        coords[0].size = 0f
        // deviceId -1 is KeyCharacterMap.VIRTUAL_KEYBOARD; with the unknown tool, the mouse source
        // and zero pressure and size, each of the four checks adds a reason, and 100 - 40 * 4 =
        // -60 is clamped to confidence 0.
        val injected = MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_UP, 1, props, coords, 0, 0, 1f, 1f, -1, 0,
            InputDevice.SOURCE_MOUSE, 0)
        val v = RiskSdk.checkAdClick(injected)
        assertFalse(v.ok)
        assertEquals(4, v.reasons.size)
        assertEquals(listOf(v.reasons.joinToString(";")), events.named("ad_click_fake"))
        assertFalse(RiskSdk.checkAdClick(null).ok)
    }

    @Test fun checkAdStackingFindsOverlappingAdViews() {
        // The two 100 px ads sit 50 px apart, so their bounds never meet and no reason comes back.
        val sideBySide = activityWith(BannerAdView(app) to at(0, 100), BannerAdView(app) to at(150, 100))
        assertEquals(emptyList<String>(), RiskSdk.checkAdStacking(sideBySide))
        // one ad's own inner views are part of that ad, not more ads over it
        val oneAd = BannerAdView(app).apply { addView(BannerAdView(app), at(0, 50)); addView(BannerAdView(app), at(20, 50)) }
        assertEquals(emptyList<String>(), RiskSdk.checkAdStacking(activityWith(oneAd to at(0, 100))))

        // The first two ads overlap on x 50..100; the TextView over them is no ad view, so the one
        // reason found is also the ad_stacking event's detail.
        val stacked = activityWith(BannerAdView(app) to at(0, 100), BannerAdView(app) to at(50, 100), TextView(app) to at(0, 100))
        val reasons = RiskSdk.checkAdStacking(stacked)
        assertEquals(1, reasons.size)
        assertEquals(reasons, events.named("ad_stacking"))

        // Squares at 0, 60, 120 and 180, each 50 px wide, touch no neighbour, yet one reason comes
        // back and it differs from the overlap reason, so the number of ads on one screen is
        // judged apart from overlap.
        val four = activityWith(*Array(4) { BannerAdView(app) to at(60 * it, 50) })
        val counted = RiskSdk.checkAdStacking(four)
        assertEquals(1, counted.size)
        assertFalse(counted == reasons)
    }

    @Test fun adExposureEndNeedsMinMsOfUptimeSinceBegin() {
        RiskSdk.adExposureBegin("reward-1")
        // Uptime under Robolectric follows the looper clock, so this exposure lasts 1000 ms, 4000
        // ms short of the minimum.
        idle(1_000)
        assertFalse(RiskSdk.adExposureEnd("reward-1", 5_000).ok)
        assertEquals(1, events.named("ad_exposure_short").size)

        RiskSdk.adExposureBegin("reward-2")
        idle(5_000)
        // Exactly 5000 ms passes, since an exposure fails only when the shown time is below the
        // minimum.
        assertTrue(RiskSdk.adExposureEnd("reward-2", 5_000).ok)
        // each begin is used once
        assertFalse(RiskSdk.adExposureEnd("reward-2", 5_000).ok)
    }

    @Test fun theAdSnifferReportsTheTitleOfAnAdScreen() {
        // These flags live in the AdViewScanner object and outlive a test, so they are cleared for
        // enableAdSniffer below to start from off.
        AdViewScanner.enabled = false
        AdViewScanner.scheduled = false
        // before enableAdSniffer names the host package, no prefix excludes a screen
        AdViewScanner.hostPrefix = ""
        assertTrue(AdViewScanner.isAdActivity(Robolectric.buildActivity(RewardAdActivity::class.java).get()))
        RiskSdk.enableAdSniffer("pangle", "p-1")

        RewardAdActivity.texts = listOf("星际农场", "立即下载")
        Robolectric.buildActivity(RewardAdActivity::class.java).setup()
        // The 700 ms idle covers the sniffer's delayed read; one ad_creative event must follow,
        // titled with the screen's first text and carrying the placement given to enableAdSniffer.
        idle(700)
        val creative = JSONObject(events.named("ad_creative").single())
        assertEquals("星际农场", creative.getString("title"))
        assertEquals("p-1", creative.getString("placement"))
        // The same ad-type text that creativeFrom gives the rewarded creative further down.
        assertEquals("激励", creative.getString("adt"))

        // sniffAdView reads a view tree handed to it directly, and after 2500 ms its only text is
        // the second event's title.
        RiskSdk.sniffAdView(FrameLayout(app).apply { addView(TextView(app).apply { text = "银河赛车" }) })
        idle(2_500)
        assertEquals("银河赛车", JSONObject(events.named("ad_creative")[1]).getString("title"))

        // no short text: nothing is reported until the screen pauses, and then once
        RewardAdActivity.texts = listOf("这是一段超过十五个字的很长很长的广告描述文本")
        val screen = Robolectric.buildActivity(RewardAdActivity::class.java).setup()
        idle(700)
        assertEquals(2, events.named("ad_creative").size)
        // The count goes from 2 to 3 only once the screen is paused, stopped and destroyed, and
        // that last event's texts begin with the long text.
        screen.pause().stop().destroy()
        val last = JSONObject(events.named("ad_creative").last())
        assertEquals(3, events.named("ad_creative").size)
        assertTrue(last.getString("texts").startsWith(RewardAdActivity.texts[0]))
    }

    /**
     * A plain class with no ad SDK type; creativeFrom is expected to read these getters off it by
     * name.
     */
    class RewardFeedAd {
        fun getCreativeId() = "cr-9"
        fun getTitle() = "Space Farm"
        /**
         * %5F is the URL encoding of "_", and this Click_Id value abc is what reportAdShow later
         * sends as tid.
         */
        fun getClickUrl() = "https://ads.example/c?x=1&Click%5FId=abc"
        fun getAppPackageName() = "com.space.farm"
        fun getNetworkName() = "pangle"
    }

    @Test fun creativesAreReadFromAdObjectsAndReported() {
        // The object's getNetworkName wins over the network argument, so the creative holds pangle
        // rather than taku.
        val c = RiskSdk.creativeFrom(RewardFeedAd(), placement = "p-2", network = "taku")
        assertEquals(AdCreativeTracker.Creative("p-2", "pangle", creativeId = "cr-9", title = "Space Farm",
            clickUrl = "https://ads.example/c?x=1&Click%5FId=abc", appPkg = "com.space.farm", adType = "激励"), c)

        RiskSdk.reportAdCreative(c)
        assertEquals("cr-9", JSONObject(events.named("ad_creative").single()).getString("cid"))
        // A creative with nothing beyond placement and network raises no second event.
        RiskSdk.reportAdCreative(AdCreativeTracker.Creative("p-2", "pangle"))
        assertEquals(1, events.named("ad_creative").size)

        RiskSdk.reportAdShow(c, "click", 1.5)
        val show = JSONObject(events.named("ad_show").single())
        assertEquals("abc", show.getString("tid"))
        assertEquals("click", show.getString("event"))
        assertEquals(1.5, show.getDouble("ecpm"), 0.0)
    }

    @Test fun touchBehaviorReportsMetronomeTapsOnce() {
        // An ACTION_DOWN at (x, 300) with the given pressure and size 0.1.
        fun down(x: Float, pressure: Float) =
            MotionEvent.obtain(0L, 0L, MotionEvent.ACTION_DOWN, x, 300f, pressure, 0.1f, 0, 1f, 1f, 0, 0)

        val human = TouchBehavior("feed")
        // Human-like taps: x cycles over four spots 37 px apart, pressure over three values and
        // the gaps over 60, 130 and 200 ms; fourteen such taps raise no behavior event.
        repeat(14) { i ->
            human.onTouch(down(100f + 37 * (i % 4), 0.3f + 0.05f * (i % 3)))
            Thread.sleep(60L + 70 * (i % 3))
        }
        assertTrue(events.named("behavior").isEmpty())

        val script = TouchBehavior("feed")
        // Sixteen taps at one spot, with one pressure, 60 ms apart, give one behavior event whose
        // detail counts 12 taps, so it is raised once and the later taps add nothing.
        repeat(16) {
            script.onTouch(down(200f, 0.5f))
            Thread.sleep(60)
        }
        assertEquals(1, events.named("behavior").size)
        assertTrue(events.named("behavior")[0].startsWith("scene:feed taps:12 "))
    }
}
