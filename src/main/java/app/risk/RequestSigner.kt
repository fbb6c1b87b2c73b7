/*
 * Checks a JSON server response's resp_sign by rebuilding the signed string from code, msg, time
 * and data, hashing it with MD5 and comparing hex digests. formatValue turns code and data into
 * the canonical text, recursing through arrays and objects.
 */
package app.risk

import com.pelritec.risksdk.RiskNative
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * HTTP 应答签名验证。验签算法:
 *   `MD5(code=<code>&msg=<msg>&time=<time>&data=<data>&<secret>)`
 */
internal object RequestSigner {

    fun verifySignature(resp: JSONObject, secret: String): Boolean {
        val receivedSign = resp.optString("resp_sign", "")
        // A missing or empty signature fails before any hashing.
        if (receivedSign.isEmpty()) return false

        val code = formatValue(resp.opt("code"))
        val msg = resp.optString("msg", "")
        val time = resp.optString("time", "")
        val data = formatValue(resp.opt("data"))

        // For example, code 200, msg "ok", time "17" and data {"b":2,"a":true} with secret s give
        // "code=200&msg=ok&time=17&data={a=1&b=2}&s".
        val toSign = "code=${code}&msg=${msg}&time=${time}&data=${data}&${secret}"

        // Uses RiskNative's MD5 when it returns a value. On null it falls back to the JDK digest,
        // rendered as two-digit lowercase hex.
        val expectedSign = RiskNative.md5Hex(toSign) ?: MessageDigest.getInstance("MD5")
            .digest(toSign.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        // Both sides are lowercased first, so the case of the hex digits does not affect the
        // result.
        return MessageDigest.isEqual(
            expectedSign.lowercase().toByteArray(Charsets.UTF_8),
            receivedSign.lowercase().toByteArray(Charsets.UTF_8),
        )
    }

    /**
     * JSON 值 → 字符串:
     * - null / JSONObject.NULL → ""
     * - True → "1", False → ""
     * - 整数值的浮点数（绝对值 < 1e15）按整数输出
     * - 数组: "[a,b]"；对象: 按键排序 "{k=v&k2=v2}"
     * - 其他: toString()
     */
    fun formatValue(value: Any?): String {
        return when (value) {
            null, JSONObject.NULL -> ""
            is Boolean -> if (value) "1" else ""
            is Int, is Long -> value.toString()
            is Double, is Float -> {
                val d = (value as Number).toDouble()
                // For example, 3.0 prints "3" and 2.5 prints "2.5". 1e16 keeps Double.toString
                // form, "1.0E16", because it is not below 1e15.
                if (d == kotlin.math.floor(d) && kotlin.math.abs(d) < 1e15) d.toLong().toString() else d.toString()
            }
            is String -> value
            is JSONArray -> buildString {
                append('[')
                for (i in 0 until value.length()) {
                    if (i > 0) append(',')
                    append(formatValue(value.opt(i)))
                }
                append(']')
            }
            is JSONObject -> {
                val keys = mutableListOf<String>()
                val iter = value.keys()
                while (iter.hasNext()) keys.add(iter.next())
                // Sorting the keys means the field order of the received JSON does not change the
                // signed string.
                keys.sorted().joinToString(separator = "&", prefix = "{", postfix = "}") { k ->
                    "$k=${formatValue(value.opt(k))}"
                }
            }
            else -> value.toString()
        }
    }
}
