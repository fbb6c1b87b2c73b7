/*
 * Builds a Wi-Fi fingerprint of BSSID, SSID and IP text, and leaves any field it cannot obtain as
 * an empty string. collect first checks location permission. On API 31 and up it tries
 * fromTransportInfo and returns that result only if it has a BSSID. Otherwise it reads
 * WifiManager.connectionInfo, and if that BSSID fails isValidBssid it falls back to fromScan.
 * Every path filters through isValidBssid, lower-cases BSSIDs, caps SSID at 64 and IP at 45
 * characters, and catches every Throwable.
 */
package app.risk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.text.format.Formatter
import android.util.Log

/**
 * Wi-Fi 指纹采集。
 * 返回 Fingerprint(bssid, ssid, ip)，失败回退为空串。
 *
 * 获取 BSSID 的两条路径：
 *   路径 A（Android 12+ 优先）：ConnectivityManager.getNetworkCapabilities → transportInfo as? WifiInfo
 *   路径 B（兜底）：WifiManager.startScan → scanResults 取 RSSI 最强 AP
 */
object WifiFingerprinter {
    /**
     * The defaults make Fingerprint() the all-empty result that every failure path returns;
     * toString labels itself WifiInfo rather than Fingerprint.
     */
    data class Fingerprint(val bssid: String = "", val ssid: String = "", val ip: String = "") {
        override fun toString(): String = "WifiInfo(bssid=$bssid, ssid=$ssid, ip=$ip)"
    }

    /**
     * When the scan fallback runs, this blocks the calling thread for about 1.5 seconds, because
     * fromScan sleeps.
     */
    fun collect(context: Context): Fingerprint {
        return try {
            // Without fine or coarse location permission, this returns empty before any Wi-Fi API
            // is touched.
            if (!hasLocationPermission(context)) {
                Log.w("WifiFP", "no location permission, skip wifi fp")
                return Fingerprint()
            }

            // Android 12+ 优先走 transportInfo 路径
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val a = fromTransportInfo(context)
                // An empty BSSID from path A, such as when the active network is not Wi-Fi, sends
                // control on to the legacy read instead of returning.
                if (a.bssid.isNotEmpty()) return a
                Log.d("WifiFP", "transportInfo path empty, fallback legacy")
            }

            val wm = context.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                ?: run {
                    Log.w("WifiFP", "WifiManager null")
                    return Fingerprint()
                }

            if (!wm.isWifiEnabled) {
                Log.w("WifiFP", "wifi disabled")
                return Fingerprint()
            }

            @Suppress("DEPRECATION")
            val info = wm.connectionInfo
            if (info == null) {
                Log.w("WifiFP", "connectionInfo null")
                return Fingerprint()
            }

            val rawBssid = (info.bssid ?: "").trim()
            val rawSsid = (info.ssid ?: "").trim()
            Log.d("WifiFP", "raw bssid=$rawBssid ssid=$rawSsid")

            // 去掉 SSID 周围的引号
            val ssid = if (rawSsid.startsWith("\"") && rawSsid.endsWith("\"") && rawSsid.length >= 2) {
                // A quoted SSID such as "Home" (6 characters) becomes Home, while a lone quote
                // character has length 1, fails the length check and is kept as is.
                rawSsid.substring(1, rawSsid.length - 1)
            } else rawSsid
            // The placeholder <unknown ssid>, matched case-insensitively, is treated as having no
            // SSID.
            val ssidClean = if (ssid.equals("<unknown ssid>", true)) "" else ssid

            // The int address becomes dotted text, and any throw yields an empty IP rather than
            // aborting the whole collection.
            val ip = try {
                @Suppress("DEPRECATION")
                Formatter.formatIpAddress(info.ipAddress)
            } catch (_: Throwable) { "" }

            // BSSID 有效时用 connectionInfo 结果
            if (isValidBssid(rawBssid)) {
                // A valid BSSID from connectionInfo wins and skips the scan entirely.
                return Fingerprint(rawBssid.lowercase(), ssidClean.take(64), ip.take(45))
            }

            // 路径 B：主动扫描取 RSSI 最强 AP
            val scanResult = fromScan(wm)

            // 若扫描拿到 BSSID 则使用，否则回退空串
            if (scanResult.bssid.isEmpty()) Fingerprint()
            else Fingerprint(scanResult.bssid, scanResult.ssid, ip.take(45))
        } catch (t: Throwable) {
            // Any unexpected throw collapses to the empty fingerprint, so callers never see an
            // exception.
            Log.w("WifiFP", "collect error: ${t.message}")
            Fingerprint()
        }
    }

    /** 路径 B：startScan 后取 RSSI 最强 AP */
    fun fromScan(wm: WifiManager): Fingerprint {
        return try {
            @Suppress("DEPRECATION")
            val started = try {
                wm.startScan()
            } catch (_: Throwable) { false }
            // This waits a fixed 1.5 seconds after requesting a scan, then reads whatever
            // scanResults holds; started is only logged.
            Thread.sleep(1500)

            @Suppress("DEPRECATION")
            val results = wm.scanResults
            Log.d("WifiFP", "scan started=$started results=${results?.size ?: -1}")
            if (results.isNullOrEmpty()) return Fingerprint()

            // Only the first five entries are logged, but the choice below considers all of them.
            results.take(5).forEach { sr ->
                Log.d("WifiFP", "scan item ssid=${sr.SSID} bssid=${sr.BSSID} rssi=${sr.level}")
            }

            // This keeps only entries with a valid BSSID and picks the strongest signal, so levels
            // -70 and -45 give -45; with no valid entry it returns empty.
            val best = results.filter { isValidBssid(it.BSSID ?: "") }
                .maxByOrNull { it.level }
                ?: return Fingerprint()
            val scanSsid = (best.SSID ?: "").trim()
            Log.d("WifiFP", "scan-derived bssid=${best.BSSID} ssid=$scanSsid rssi=${best.level}")
            // The IP is left empty here, and collect fills it from connectionInfo.
            Fingerprint(best.BSSID.lowercase(), scanSsid.take(64), "")
        } catch (t: Throwable) {
            Log.w("WifiFP", "scan-derived error: ${t.message}")
            Fingerprint()
        }
    }

    /** 路径 A：Android 12+ 通过 ConnectivityManager 取 WifiInfo 的 BSSID/SSID */
    fun fromTransportInfo(context: Context): Fingerprint {
        return try {
            val cm = context.applicationContext
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network or no capabilities, the result is empty.
            val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return Fingerprint()
            // A non-Wi-Fi transport has no WifiInfo, which also gives an empty result.
            val info = caps.transportInfo as? WifiInfo ?: return Fingerprint()

            val rawBssid = (info.bssid ?: "").trim()
            val rawSsid = (info.ssid ?: "").trim()
            Log.d("WifiFP", "transportInfo raw bssid=$rawBssid ssid=$rawSsid")

            val ssid = if (rawSsid.startsWith("\"") && rawSsid.endsWith("\"") && rawSsid.length >= 2) {
                rawSsid.substring(1, rawSsid.length - 1)
            } else rawSsid
            val ssidClean = if (ssid.equals("<unknown ssid>", true)) "" else ssid

            // An invalid BSSID is blanked while the SSID is kept, so collect still falls back to
            // the legacy path.
            val bssidClean = if (isValidBssid(rawBssid)) rawBssid.lowercase() else ""
            Fingerprint(bssidClean, ssidClean.take(64), "")
        } catch (t: Throwable) {
            Log.w("WifiFP", "transportInfo error: ${t.message}")
            Fingerprint()
        }
    }

    /**
     * The BSSID must be six colon-separated hex pairs in either case: aa:BB:cc:01:02:03 passes and
     * aa-bb-cc-01-02-03 fails. Two fixed addresses are rejected before the pattern check.
     */
    fun isValidBssid(b: String): Boolean {
        if (b.isEmpty()) return false
        if (b == "02:00:00:00:00:00" || b == "00:00:00:00:00:00") return false
        return b.matches(Regex("^([0-9a-fA-F]{2}:){5}[0-9a-fA-F]{2}$"))
    }

    /**
     * A throwing permission check counts as PERMISSION_DENIED, and either permission alone is
     * enough.
     */
    fun hasLocationPermission(context: Context): Boolean {
        val fine = try {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
        } catch (_: Throwable) { PackageManager.PERMISSION_DENIED }
        val coarse = try {
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
        } catch (_: Throwable) { PackageManager.PERMISSION_DENIED }
        return fine == PackageManager.PERMISSION_GRANTED
            || coarse == PackageManager.PERMISSION_GRANTED
    }
}
