/*
 * The SDK's one SharedPreferences file, opened by init.
 */
package app.risk

import android.content.Context
import android.content.SharedPreferences

object PrefStore {
    lateinit var sp: SharedPreferences
        private set

    fun init(ctx: Context) {
        sp = ctx.getSharedPreferences("risk_sdk", Context.MODE_PRIVATE)
    }

    fun getString(key: String, def: String): String = sp.getString(key, def) ?: def
}
