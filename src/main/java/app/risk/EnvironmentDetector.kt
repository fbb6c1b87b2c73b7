/*
 * Provides standalone boolean checks for elevated-privilege files, emulator build traits, keywords
 * in a system file and a cloned-app sandbox. Each check decodes its literals at call time, through
 * XorDecoder or, in isAppCloned, through a local XOR with 0x5a. The checks share no state.
 * hasMarkerFile and isAppCloned wrap their work in runCatching so a failure reads as false, while
 * hasSuBinary and isEmulator do not.
 */
package app.risk

import android.content.Context
import android.os.Build
import java.io.File

/**
 * 设备环境检测：提权文件、模拟器特征、特征文件内容与双开环境。
 */
object EnvironmentDetector {

    /** 任一提权相关文件存在即命中 */
    fun hasSuBinary(): Boolean {
        // Returns true as soon as any candidate path exists. Unlike RiskScanner.checkRootAccess,
        // one file is enough here, with no test-keys or su condition.
        return listOf(
            XorDecoder.decode(intArrayOf(0x75,0x29,0x23,0x29,0x2e,0x3f,0x37,0x75,0x38,0x33,0x34,0x75,0x29,0x2f)),
            XorDecoder.decode(intArrayOf(0x75,0x29,0x23,0x29,0x2e,0x3f,0x37,0x75,0x22,0x38,0x33,0x34,0x75,0x29,0x2f)),
            XorDecoder.decode(intArrayOf(0x75,0x29,0x38,0x33,0x34,0x75,0x29,0x2f)),
            XorDecoder.decode(intArrayOf(0x75,0x29,0x23,0x29,0x2e,0x3f,0x37,0x75,0x3b,0x2a,0x2a,0x75,0x09,0x2f,0x2a,0x3f,0x28,0x2f,0x29,0x3f,0x28,0x74,0x3b,0x2a,0x31)),
            XorDecoder.decode(intArrayOf(0x75,0x29,0x23,0x29,0x2e,0x3f,0x37,0x75,0x38,0x33,0x34,0x75,0x74,0x3f,0x22,0x2e,0x75,0x74,0x29,0x2f)),
            XorDecoder.decode(intArrayOf(0x75,0x29,0x38,0x33,0x34,0x75,0x37,0x3b,0x3d,0x33,0x29,0x31)),
            XorDecoder.decode(intArrayOf(0x75,0x3e,0x3b,0x2e,0x3b,0x75,0x3b,0x3e,0x38,0x75,0x37,0x3b,0x3d,0x33,0x29,0x31)),
            XorDecoder.decode(intArrayOf(0x75,0x29,0x23,0x29,0x2e,0x3f,0x37,0x75,0x38,0x33,0x34,0x75,0x74,0x37,0x3b,0x3d,0x33,0x29,0x31)),
        ).any { File(it).exists() }
    }

    /** 以设备构建信息拼接串匹配模拟器特征关键字 */
    fun isEmulator(): Boolean {
        // Seven build fields are joined with spaces and lowercased, so each keyword is tested once
        // against the whole string, whatever the fields' original case.
        val fp = listOf(
            Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER,
            Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.HARDWARE
        ).joinToString(" ").lowercase()
        // A single keyword found anywhere in the joined string is enough to report an emulator.
        return fp.contains(XorDecoder.decode(intArrayOf(0x3d, 0x3f, 0x34, 0x3f, 0x28, 0x33, 0x39))) ||
            fp.contains(XorDecoder.decode(intArrayOf(0x3f, 0x37, 0x2f, 0x36, 0x3b, 0x2e, 0x35, 0x28))) ||
            fp.contains(XorDecoder.decode(intArrayOf(0x3d, 0x35, 0x36, 0x3e, 0x3c, 0x33, 0x29, 0x32))) ||
            fp.contains(XorDecoder.decode(intArrayOf(0x28, 0x3b, 0x34, 0x39, 0x32, 0x2f))) ||
            fp.contains(XorDecoder.decode(intArrayOf(0x29, 0x3e, 0x31, 0x5, 0x3d, 0x2a, 0x32, 0x35, 0x34, 0x3f)))
    }

    /** 读取特征文件，内容含任一关键字（忽略大小写）即命中；读取失败视为未命中 */
    fun hasMarkerFile(): Boolean {
        return runCatching {
            val path = XorDecoder.decode(intArrayOf(0x75,0x2a,0x28,0x35,0x39,0x75,0x29,0x3f,0x36,0x3c,0x75,0x37,0x3b,0x2a,0x29))
            val f = File(path)
            // A missing file returns false early without being read.
            if (!f.exists()) return@runCatching false
            // readText loads the whole file, and a read error is caught by runCatching, which
            // yields false.
            val content = f.readText()
            // contains is called with ignoreCase true, so the case of the text in the file does
            // not matter.
            content.contains(XorDecoder.decode(intArrayOf(0x3c, 0x28, 0x33, 0x3e, 0x3b)),  true) ||
            content.contains(XorDecoder.decode(intArrayOf(0x22, 0x2a, 0x35, 0x29, 0x3f, 0x3e)), true) ||
            content.contains(XorDecoder.decode(intArrayOf(0x29, 0x2f, 0x38, 0x29, 0x2e, 0x28, 0x3b, 0x2e, 0x3f)), true) ||
            content.contains(XorDecoder.decode(intArrayOf(0x3f, 0x3e, 0x22, 0x2a, 0x35, 0x29, 0x3f, 0x3e)), true)
        }.getOrDefault(false)
    }

    /** 私有目录路径含双开特征，或应用 uid 与当前进程 uid 不一致即视为双开 */
    fun isAppCloned(context: Context): Boolean {
        return runCatching {
            val path = context.filesDir.absolutePath.lowercase()
            // decode XORs each element with DS and maps it to one char, so the output has as many
            // chars as the input array.
            val DS = 0x5a
            // 逐位与 DS 异或解码
            fun decode(b: IntArray) = String(CharArray(b.size) { (b[it] xor DS).toChar() })
            val patterns = arrayOf(
                decode(intArrayOf(0x2c, 0x33, 0x28, 0x2e, 0x2f, 0x3b, 0x36)),
                decode(intArrayOf(0x3e, 0x2f, 0x3b, 0x36)),
                "clone",
                decode(intArrayOf(0x2a, 0x3b, 0x28, 0x3b, 0x36, 0x36, 0x3f, 0x36))
            )
            // Each pattern is a substring test against the lowercased filesDir path, and "clone"
            // is matched as plain text.
            val hit = patterns.any { path.contains(it) }
            val uid = context.applicationInfo.uid
            // Either a path pattern hit or a mismatch between applicationInfo.uid and
            // Process.myUid marks the app as cloned.
            hit || uid != android.os.Process.myUid()
        }.getOrDefault(false)
    }
}
