/*
 * Asks the system resolver for names that must never resolve (reserved ".invalid" names) and lists
 * those it answers all the same as "name=address"; an honest resolver gives an empty list.
 */
package app.risk

import java.net.InetAddress

object DnsHostFinder {
    private val neverResolving = listOf("risk-probe.invalid", "dns-check.invalid")

    fun getReachableDnsHosts(): List<String> = neverResolving.mapNotNull { name ->
        runCatching { "$name=" + InetAddress.getByName(name).hostAddress }.getOrNull()
    }
}
