/*
 * Sends the SDK's data to its backend. report queues one event in RiskEventQueue, which sends it
 * through postForm. postForm POSTs a UTF-8 form with short timeouts, adding the host's token as a
 * "token" field, the host's reportSigner's changes and SecureChannel's signing headers; HTTPS is
 * pinned by CertPinning. It returns the body of a 2xx answer and null on any failure.
 */
package app.risk

import com.pelritec.risksdk.RiskSdk
import com.pelritec.risksdk.SecureChannel
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

object RiskReporter {

    fun report(event: String, detail: String) = RiskEventQueue.enqueue(event, detail)

    fun postForm(url: String, body: Map<String, String>): String? = runCatching {
        val form = LinkedHashMap(body)
        val token = RiskSdk.config.tokenProvider()
        if (token.isNotEmpty()) form["token"] = token
        RiskSdk.config.reportSigner(form)
        val encoded = form.entries.joinToString("&") { (k, v) ->
            URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8")
        }
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            CertPinning.applyPinnedFactory(conn)
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.connectTimeout = 5_000
            conn.readTimeout = 5_000
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
            for ((k, v) in SecureChannel.instance.signRequest(encoded)) conn.setRequestProperty(k, v)
            conn.outputStream.use { it.write(encoded.toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.use { it.readBytes().toString(Charsets.UTF_8) }
        } finally {
            conn.disconnect()
        }
    }.getOrNull()
}
