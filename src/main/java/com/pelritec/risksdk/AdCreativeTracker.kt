/*
 * Records ad creatives as they are shown or clicked, and reports each event through RiskSdk.report
 * under the name "ad_show", with every field cut to a fixed length. reportShow first passes the
 * creative to recordShow. recordShow keeps a shared deque of at most 300 recent shows, newest
 * first and one per app package, and drops entries older than a day on each call. The report JSON
 * gets a "tid" field only when trackId finds a known key in the click URL's query string.
 * readStringProperty reads string values from any object by calling its getters through
 * reflection.
 */
package com.pelritec.risksdk

import java.util.concurrent.ConcurrentLinkedDeque
import org.json.JSONObject

object AdCreativeTracker {
    data class RecentShow(val pkg: String, val title: String, val cid: String,
                          val showTime: Long, val clicked: Boolean) {
        override fun toString(): String =
            "RecentC(pkg=$pkg, title=$title, cid=$cid, showTime=$showTime, clicked=$clicked)"
    }

    data class Creative(
        val placement: String = "",
        val network: String = "",
        val creativeId: String = "",
        val title: String = "",
        val imageUrl: String = "",
        val clickUrl: String = "",
        val appName: String = "",
        val appPkg: String = "",
        val advertiser: String = "",
        val texts: String = "",
        val ritId: String = "",
        val adType: String = "",
    )

    val recentShows = ConcurrentLinkedDeque<RecentShow>()

    // Entries older than 24 hours are dropped.
    fun isExpired(now: Long, show: RecentShow): Boolean {
        /**
         * The comparison is strictly greater-than, so an entry exactly 86,400,000 ms old is kept.
         */
        return now - show.showTime > 86_400_000L
    }

    fun reportShow(creative: Creative, event: String, ecpm: Double) {
        // Only the event string "click" marks the show as clicked; any other event records an
        // unclicked show.
        recordShow(creative, event == "click")
        val json = JSONObject()
            .put("placement", creative.placement.take(64))
            .put("network", creative.network.take(32))
            .put("cid", creative.creativeId.take(96))
            .put("title", creative.title.take(96))
            .put("img", creative.imageUrl.take(255))
            .put("app", creative.appName.take(96))
            .put("pkg", creative.appPkg.take(128))
            .put("adv", creative.advertiser.take(96))
            .put("texts", creative.texts.take(900))
            .put("rit", creative.ritId.take(64))
            .put("adt", creative.adType.take(16))
            .put("event", event.take(16))
            .put("ecpm", ecpm)
        val tid = trackId(creative.clickUrl)
        if (tid.isNotEmpty()) json.put("tid", tid)
        RiskSdk.report("ad_show", json.toString())
    }

    // Keeps the most recent show per package; a click replaces an unclicked entry.
    @Synchronized
    fun recordShow(creative: Creative, clicked: Boolean) {
        // Creatives without a package are still reported by reportShow but are never recorded
        // here.
        if (creative.appPkg.isEmpty()) return
        val now = System.currentTimeMillis()
        recentShows.removeIf { isExpired(now, it) }
        val existing = recentShows.firstOrNull { it.pkg == creative.appPkg }
        if (existing != null) {
            // Suppose a package has an unclicked entry and a click arrives: the entry is replaced
            // with a fresh clicked one. Once an entry is clicked, later shows of that package are
            // ignored, so the first click's time and title are kept.
            if (existing.clicked || !clicked) return
            recentShows.remove(existing)
        }
        recentShows.addFirst(
            RecentShow(creative.appPkg, creative.title, creative.creativeId, now, clicked)
        )
        // New entries go to the head, so trimming from the tail drops the oldest first.
        while (recentShows.size > 300) recentShows.removeLast()
    }

    // Returns the first non-blank String returned by one of the named no-arg getters.
    fun readStringProperty(obj: Any, vararg names: String): String {
        for (name in names) {
            // runCatching absorbs a missing method or a failing call, so the next name is tried.
            // Because runCatching is inline, the return inside it exits the whole function.
            runCatching {
                val value = obj.javaClass.getMethod(name).invoke(obj)
                if (value is String && value.isNotBlank()) return value.take(255)
            }
        }
        return ""
    }

    internal data class RecentMatch(
        val pkg: String,
        val title: String,
        val cid: String,
        val showTime: Long,
        val clicked: Boolean,
    )

    // Extracts a tracking id from the click URL's query parameters.
    private fun trackId(url: String): String {
        if (url.isEmpty() || '?' !in url) return ""
        val markers = listOf(
            "clickid", "click_id", "trackid", "track_id", "tid",
            "req_id", "log_id", "traceid", "track_id%5Fid",
        )
        for (pair in url.substringAfter('?').split('&')) {
            // Pairs without '=' are skipped, and the value is returned as is, without URL
            // decoding.
            val eq = pair.indexOf('=')
            if (eq < 0) continue
            // Keys match case-insensitively once an encoded underscore is turned back into "_", so
            // "Click%5FId=abc" yields "abc".
            val key = pair.substring(0, eq).lowercase().replace("%5f", "_")
            if (key in markers) return pair.substring(eq + 1).take(96)
        }
        return ""
    }
}
