/*
 * Looks for traffic interception: a VPN on the active network, or a system HTTP or HTTPS proxy.
 * evidence names what was found.
 */
package com.pelritec.risksdk

import android.content.Context
import app.risk.VpnDetector

object NetGuard {

    data class NetRisk(val vpn: Boolean, val proxy: Boolean, val evidence: List<String>)

    fun detectNetRisk(ctx: Context): NetRisk {
        val vpn = runCatching { VpnDetector.hasVpn(ctx) }.getOrDefault(false)
        val proxies = listOf("http", "https").mapNotNull { scheme ->
            System.getProperty("$scheme.proxyHost")?.takeIf { it.isNotEmpty() }
                ?.let { "$scheme.proxy=$it:${System.getProperty("$scheme.proxyPort").orEmpty()}" }
        }
        return NetRisk(vpn, proxies.isNotEmpty(), (if (vpn) listOf("vpn") else emptyList()) + proxies)
    }
}
