/*
 * Reads the device's location policy: whether the secure setting that allows mock locations is on.
 */
package risk

import android.content.Context
import android.provider.Settings

object RiskPolicy {
    fun isMockLocationEnabled(ctx: Context): Boolean = runCatching {
        @Suppress("DEPRECATION")
        Settings.Secure.getInt(ctx.contentResolver, Settings.Secure.ALLOW_MOCK_LOCATION, 0) != 0
    }.getOrDefault(false)
}
