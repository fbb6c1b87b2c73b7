/*
 * Asks the backend for this device's status (Config.deviceWhiteUrl) and for the risk package list
 * with the feature switches (Config.pkgListUrl). An answer counts only when it is JSON and, once a
 * dev secret is stored, carries a valid resp_sign; its "time" sets the server clock offset that
 * RiskEventQueue applies to event_ts.
 */
package com.pelritec.risksdk

import android.content.Context
import android.provider.Settings
import app.risk.PrefStore
import app.risk.RequestSigner
import app.risk.RiskReporter
import org.json.JSONObject

object OpenClient {

    fun deviceStatus(ctx: Context): JSONObject? {
        val androidId = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        return post(RiskSdk.config.deviceWhiteUrl, mapOf("android_id" to androidId, "pkg" to ctx.packageName))
    }

    fun pkgList(): JSONObject? = post(RiskSdk.config.pkgListUrl, emptyMap())

    private fun post(url: String, form: Map<String, String>): JSONObject? {
        if (url.isEmpty()) return null
        val raw = RiskReporter.postForm(url, form) ?: return null
        val json = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val secret = PrefStore.getString("dev_secret", "")
        if (secret.isNotEmpty() && !RequestSigner.verifySignature(json, secret)) return null
        if (json.has("time")) {
            val offset = json.optLong("time") - System.currentTimeMillis() / 1000
            PrefStore.sp.edit().putLong("svc_clock_offset", offset).apply()
        }
        return json
    }
}
