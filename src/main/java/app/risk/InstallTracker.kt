/*
 * Finds newly installed packages in two ways: a runtime ACTION_PACKAGE_ADDED receiver, and a
 * comparison of the installed list against a comma-joined snapshot in PrefStore. Both paths feed
 * recordInstall. recordInstall reports ad_install only when AdCreativeTracker holds a show for
 * that package from the last 24 hours. It keeps a "|pkg|" seen list so that each package is
 * reported once while it remains in that list. If reconcileSnapshot runs before any baseline
 * exists, every installed package is treated as new.
 */
package app.risk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.pelritec.risksdk.AdCreativeTracker

/**
 * 监听新装应用包, 与近期广告曝光记录关联后上报 ad_install.
 */
object InstallTracker {
    @Volatile var registered = false

    fun registerInstallReceiver(ctx: Context) {
        // The flag is set before the try block runs. Any later call therefore returns early, even
        // if registration threw.
        if (registered) return; registered = true
        // 运行时注册 ACTION_PACKAGE_ADDED 广播
        try {
            val rx = object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // The package name is the data URI's scheme-specific part, so
                    // "package:com.example.app" gives "com.example.app". Intents with no data are
                    // ignored.
                    val pkg = intent.data?.schemeSpecificPart ?: return
                    recordInstall(pkg, "broadcast")
                }
            }
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_PACKAGE_ADDED)
                addDataScheme("package")
            }
            ctx.applicationContext.registerReceiver(rx, filter)
        } catch (_: Throwable) {}
        // 首次运行时建立已安装包快照基线
        val snapJson = PrefStore.sp.getString(SNAP_KEY, "") ?: ""
        // The baseline is written only when nothing is stored yet. After that, only
        // reconcileSnapshot updates it.
        if (snapJson.isEmpty()) {
            val pkgs = listInstalledPackages(ctx)
            PrefStore.sp.edit().putString(SNAP_KEY, pkgs.keys.joinToString(",")).apply()
        }
    }

    private const val SNAP_KEY = "iw_snapshot_v1"

    /** 与上次快照比对, 找出新装的包并尝试关联上报, 然后更新快照 */
    fun reconcileSnapshot(context: Context) {
        val installedNow = listInstalledPackages(context)
        // An empty list means the lookup failed, so the stored snapshot is kept.
        if (installedNow.isEmpty()) return
        // Empty segments are dropped, so an empty stored value yields an empty set rather than a
        // set holding "".
        val prevSet = ((PrefStore.sp.getString(SNAP_KEY, "") ?: "").split(',').filter { it.isNotEmpty() }).toSet()
        // For example, a previous set {a,b} and a current set {a,b,c} give only c. Packages that
        // were removed are ignored.
        val newPkgs = installedNow.keys - prevSet
        for (pkg in newPkgs) {
            val firstTime = installedNow[pkg]
            recordInstall(pkg, "poll:first=$firstTime")
        }
        PrefStore.sp.edit().putString(SNAP_KEY, installedNow.keys.joinToString(",")).apply()
    }

    fun listInstalledPackages(context: Context): Map<String, Long> {
        val out = mutableMapOf<String, Long>()
        try {
            val pm = context.packageManager
            // If the lookup fails, an empty map is returned, never a partial one.
            for (pi in pm.getInstalledPackages(0)) out[pi.packageName] = pi.firstInstallTime
        } catch (_: Throwable) { return emptyMap() }
        return out
    }

    /** 在近 24h 的广告曝光记录中查找该包, 命中则记为已处理并上报 */
    fun recordInstall(pkg: String, via: String) {
        val seen = PrefStore.sp.getString("iw_seen_v1", "") ?: ""
        // The bars on both sides stop "com.a" from matching inside "com.ab".
        if (seen.contains("|$pkg|")) return
        // 找最近 24h 内该包的广告曝光记录, 没有则跳过
        val cutoff = 86_400_000L
        val now = System.currentTimeMillis()
        val m = AdCreativeTracker.recentShows
            .firstOrNull { it.pkg == pkg && now - it.showTime <= cutoff }
            ?.let { AdCreativeTracker.RecentMatch(it.pkg, it.title, it.cid, it.showTime, it.clicked) }
        if (m == null) return
        // 记为已处理, 避免重复上报
        PrefStore.sp.edit().putString("iw_seen_v1", (seen + "|$pkg|").takeLast(8000)).apply()
        // dt_show is whole seconds since the show, so a show 95,500 ms ago gives 95s. The title is
        // cut to 40 characters, the cid to 48, and the whole string to 500.
        val extra = "pkg=$pkg|via=$via|title=${m.title.take(40)}|cid=${m.cid.take(48)}|dt_show=${(System.currentTimeMillis()-m.showTime)/1000}s|clicked=${if (m.clicked) 1 else 0}"
        RiskReporter.report("ad_install", extra.take(500))
    }
}
