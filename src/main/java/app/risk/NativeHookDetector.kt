/*
 * Checks by reflection whether a handful of methods on Class, System, SystemClock, Throwable and
 * Object carry the native modifier. It adds one evidence string for each method that does not.
 * Every check runs inside runCatching, so a method that cannot be found adds nothing instead of
 * aborting the scan. The verdict is tampered exactly when at least one evidence entry was
 * collected.
 */
package app.risk

import android.os.SystemClock
import java.lang.reflect.Modifier

object NativeHookDetector {

    /**
     * The evidence entries appear in the order the checks ran. An empty list always goes with
     * tampered = false.
     */
    data class Verdict(val tampered: Boolean, val evidence: List<String>)

    /** 将 int 数组逐个与 0x5A 异或还原为字符串 */
    private fun decode(b: IntArray): String {
        val chars = CharArray(b.size)
        /**
         * The XOR only changes the low byte, so values above 255 keep their high bits and map to
         * characters beyond Latin-1.
         */
        for (i in b.indices) chars[i] = (b[i] xor 0x5A).toChar()
        return String(chars)
    }

    fun scan(): Verdict {
        val ev = mutableListOf<String>()
        // Class.forName 所调的原生方法
        runCatching {
            val m = Class.forName("java.lang.Class").getDeclaredMethod("classForName", String::class.java, Boolean::class.javaPrimitiveType, ClassLoader::class.java)
            if (!Modifier.isNative(m.modifiers)) ev.add(decode(intArrayOf(25, 54, 59, 41, 41, 116, 60, 53, 40, 20, 59, 55, 63, 122, 35057, 25955, 25162, 122, 16, 59, 44, 59, 65362, 31777, 21242, 36647, 35739, 25396, 38052, 20055, 21429, 20411, 65363)))
        }
        // Both System names go through probeMethod, which adds the same message for either one.
        // The evidence therefore does not show which of the two tripped.
        probeMethod("currentTimeMillis", ev); probeMethod("nanoTime", ev)
        runCatching {
            val m = SystemClock::class.java.getDeclaredMethod("elapsedRealtime")
            if (!Modifier.isNative(m.modifiers)) ev.add(decode(intArrayOf(9, 35, 41, 46, 63, 55, 25, 54, 53, 57, 49, 116, 126, 45, 50, 51, 57, 50, 122, 35057, 25955, 25162, 122, 16, 59, 44, 59)))
        }
        // Throwable.getStackTrace 所调的原生方法
        runCatching {
            val m = Throwable::class.java.getDeclaredMethod("nativeGetStackTrace", Any::class.java)
            if (!Modifier.isNative(m.modifiers)) ev.add(decode(intArrayOf(14, 50, 40, 53, 45, 59, 56, 54, 63, 116, 61, 63, 46, 9, 46, 59, 57, 49, 14, 40, 59, 57, 63, 122, 35057, 25955, 25162, 122, 16, 59, 44, 59, 65362, 22620, 26706, 35739, 25396, 38052, 20055, 21429, 20411, 65363)))
        }
        // Object.hashCode 所调的原生方法
        runCatching {
            val m = Any::class.java.getDeclaredMethod("identityHashCodeNative", Any::class.java)
            if (!Modifier.isNative(m.modifiers)) ev.add(decode(intArrayOf(21, 56, 48, 63, 57, 46, 116, 50, 59, 41, 50, 25, 53, 62, 63, 122, 35057, 25955, 25162, 122, 16, 59, 44, 59)))
        }
        return Verdict(ev.isNotEmpty(), ev)
    }

    /** System 的无参方法不再是 native 时记一条证据 */
    fun probeMethod(name: String, evidence: MutableList<String>) {
        runCatching {
            // getDeclaredMethod with no parameter types matches only a no-argument overload. If
            // none exists, the NoSuchMethodException is swallowed by runCatching.
            val m = java.lang.System::class.java.getDeclaredMethod(name)
            if (!Modifier.isNative(m.modifiers)) evidence.add(decode(intArrayOf(9, 35, 41, 46, 63, 55, 116, 126, 45, 50, 51, 57, 50, 122, 35057, 25955, 25162, 122, 16, 59, 44, 59, 122, 23492, 29674)))
        }
    }
}
