/*
 * The SDK's one SharedPreferences file, opened by init. sp and prefs are two names for that same
 * store.
 */
package app.risk

import android.content.Context
import android.content.SharedPreferences

object PrefStore {
    lateinit var sp: SharedPreferences
        private set

    val prefs: SharedPreferences get() = sp

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("risk_sdk", Context.MODE_PRIVATE)
    }

    fun getString(key: String, def: String): String = sp.getString(key, def) ?: def
}
