/*
 * Runs independent device checks and turns each hit into a Violation that carries a type code, a
 * title, a detail of what matched and a guide telling the user how to fix it. The SIM and root
 * checks return one Violation or null. The accessibility check returns a list that is either empty
 * or holds one entry. The checks share no state and can run in any order. isEnabled reads a
 * boolean switch from PrefStore so a caller can gate each check.
 */
package app.risk

import android.content.Context
import android.os.Build
import android.provider.Settings
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/**
 * 环境风控扫描：逐项检测，返回"违规项"（含标题、命中说明与整改引导）。
 */
object RiskScanner {

    /**
     * type is the short code a caller can branch on, while detail and guide are user-facing text
     * built by each check.
     */
    data class Violation(
        val type: String,       // nosim / root / a11y
        val title: String,
        val detail: String,     // 命中内容说明
        val guide: String       // 整改引导
    )

    /**
     * A key that was never stored counts as enabled, so a check stays on until false is explicitly
     * saved.
     */
    fun isEnabled(key: String) = PrefStore.sp.getBoolean(key, true)

    /** SIM 卡检测：未检测到有效手机卡时返回违规项 */
    fun checkSimCard(context: Context): Violation? {
        val info = SimInfoProvider.getSimInfo(context)
        /**
         * No violation when the SIM state is uncertain or inserted is nonzero, so only a confident
         * reading of zero raises one.
         */
        if (info.uncertain || info.inserted != 0) return null
        /**
         * The detail tells apart a device without telephony from one whose info.slots slots all
         * read empty.
         */
        val detail = if (!info.hasTelephony) "该设备无电话模块（平板/学习机类设备）"
        else "设备有 ${info.slots} 个卡槽，但均未检测到有效手机卡"
        return Violation(
            type = "nosim",
            title = "需要插入手机卡",
            detail = detail,
            guide = "为保障您的账号与收益安全，本应用需在插入有效手机卡的设备上使用。请插入手机卡后重新进入。"
        )
    }

    /** Root 权限风险检测：su 可执行，或同时存在提权文件与测试签名时命中 */
    fun checkRootAccess(): Violation? {
        val suPaths = listOf(
            XorDecoder.decode(intArrayOf(0x75, 0x29, 0x23, 0x29, 0x2e, 0x3f, 0x37, 0x75, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x29, 0x23, 0x29, 0x2e, 0x3f, 0x37, 0x75, 0x22, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x29, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x29, 0x23, 0x29, 0x2e, 0x3f, 0x37, 0x75, 0x29, 0x3e, 0x75, 0x22, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x29, 0x23, 0x29, 0x2e, 0x3f, 0x37, 0x75, 0x38, 0x33, 0x34, 0x75, 0x3c, 0x3b, 0x33, 0x36, 0x29, 0x3b, 0x3c, 0x3f, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x3e, 0x3b, 0x2e, 0x3b, 0x75, 0x36, 0x35, 0x39, 0x3b, 0x36, 0x75, 0x22, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x3e, 0x3b, 0x2e, 0x3b, 0x75, 0x36, 0x35, 0x39, 0x3b, 0x36, 0x75, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x3e, 0x3b, 0x2e, 0x3b, 0x75, 0x36, 0x35, 0x39, 0x3b, 0x36, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x29, 0x2f, 0x75, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x29, 0x23, 0x29, 0x2e, 0x3f, 0x37, 0x75, 0x29, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x2c, 0x3f, 0x34, 0x3e, 0x35, 0x28, 0x75, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x2c, 0x3f, 0x34, 0x3e, 0x35, 0x28, 0x75, 0x22, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x35, 0x3e, 0x37, 0x75, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
            XorDecoder.decode(intArrayOf(0x75, 0x2a, 0x28, 0x35, 0x3e, 0x2f, 0x39, 0x2e, 0x75, 0x38, 0x33, 0x34, 0x75, 0x29, 0x2f)),
        )
        // A path check that throws counts as absent, and foundPath keeps only the first existing
        // candidate in list order.
        val foundPath = suPaths.firstOrNull { runCatching { File(it).exists() }.getOrDefault(false) }

        // A null Build.TAGS counts as having no test-keys tag.
        val testKeys = runCatching { Build.TAGS?.contains("test-keys") ?: false }.getOrDefault(false)

        // Runs su with -v and treats any non-blank first output line as su being executable. A
        // failed exec throws, and runCatching turns that into false.
        val suCmd = runCatching {
            val proc = Runtime.getRuntime().exec(arrayOf("su", "-v"))
            val reader = BufferedReader(InputStreamReader(proc.inputStream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
            val line = reader.readLine()
            // The process is destroyed right after the first line is read, so the check does not
            // wait for it to finish.
            proc.destroy()
            !line.isNullOrBlank()
        }.getOrDefault(false)

        // A working su is enough on its own, but a found path counts only together with test-keys.
        // For example, foundPath set with testKeys and suCmd both false returns null.
        val detected = suCmd || (foundPath != null && testKeys)
        if (!detected) return null

        // A full-width semicolon is added only after earlier text, so the detail never starts with
        // a separator. A lone su hit reads just su 指令可执行.
        val detail = buildString {
            if (foundPath != null) append("发现提权文件 $foundPath")
            if (suCmd) append(if (isEmpty()) "su 指令可执行" else "；su 指令可执行")
            if (testKeys) append(if (isEmpty()) "系统为测试签名" else "；测试签名")
        }
        return Violation(
            type = "root",
            title = "触发 Root 权限风险",
            detail = detail,
            guide = "您的设备触发了 Root 权限风险。请卸载 Magisk/面具等 Root 工具，恢复官方系统后再进入。"
        )
    }

    /** 快速扫描已开启的无障碍服务：剔除原生/系统服务后，其余即为应停用项 */
    fun checkAccessibilityServices(context: Context): List<Violation> {
        // A read failure or a null setting becomes an empty string, which ends the check with no
        // violation.
        val enabled = runCatching {
            Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
            )
        }.getOrNull().orEmpty()
        if (enabled.isEmpty()) return emptyList()

        val pm = context.packageManager
        val risky = mutableListOf<String>()
        // The setting is a colon-separated list of component names. The package is the part before
        // the slash, lowercased for keyword matching.
        enabled.split(':').filter { it.isNotBlank() }.forEach { component ->
            val pkg = component.substringBefore('/').lowercase()
            if (pkg.isEmpty()) return@forEach
            // A package that contains any entry of systemServiceKeywords is skipped, so only
            // the remaining ones are reported.
            val isNative = systemServiceKeywords.any { pkg.contains(it) }
            if (isNative) return@forEach
            // When the app info can't be read, the package name itself becomes the label.
            val label = runCatching {
                pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
            }.getOrDefault(pkg)
            risky.add("$label（$pkg）")
        }
        if (risky.isEmpty()) return emptyList()
        // All remaining services go into one Violation, joined by full-width semicolons. For
        // example, two apps give label（pkg）；label（pkg）.
        return listOf(
            Violation(
                type = "a11y",
                title = "触发无障碍服务风险",
                detail = risky.joinToString("；"),
                guide = "您的设备触发了无障碍服务风险。请前往 设置 → 无障碍，关闭以上应用的无障碍权限后再进入。"
            )
        )
    }

    // 手机厂商/系统自带服务关键字：命中则视为原生服务，不触发提示
    val systemServiceKeywords = listOf(
        "talkback", "accessibility", "samsung", "huawei", "xiaomi", "miui", "oppo",
        "oplus", "coloros", "realme", "vivo", "meizu", "oneplus", "honor",
        "google.android", "com.android.", "originos", "redmi", "nubia", "motorola",
        "lenovo", "sony", "nothing", "tecno", "infinix", "transsion", "zte"
    )
}
