/*
 * Scores how likely it is that the device is an emulator or has altered build properties by
 * checking the values in android.os.Build against each other. Each check that fails adds points
 * and an encoded message to the evidence list. checkIntegrity runs every check in one pass,
 * reports when the total reaches 30, and returns a Verdict. The object keeps no state between
 * calls.
 */
package com.pelritec.risksdk

import android.os.Build

object DeviceIntegrity {

    /**
     * Holds the result. score is capped at 100, but genuine is decided on the uncapped total.
     */
    data class Verdict(
        val genuine: Boolean,
        val score: Int,
        val evidence: List<String>
    )

    /**
     * Each array is decoded with the same XOR key that decode uses, then matched as a substring of
     * the hardware or fingerprint value.
     */
    private val xoredPatterns: List<IntArray> = listOf(
        intArrayOf(40, 59, 52, 57, 50, 47),
        intArrayOf(61, 53, 54, 62, 60, 51, 41, 50),
        intArrayOf(44, 56, 53, 34),
        intArrayOf(46, 46, 44, 55, 59, 61, 51, 57),
        intArrayOf(62, 40, 53, 51, 62, 110, 34),
    )

    /**
     * Maps an API level to the release string expected for it. Only the part before the first dot
     * is compared, so 32 to "12.1" accepts any release that starts with "12".
     */
    private val androidVersions = mapOf(
        24 to "7.0", 25 to "7.1",
        26 to "8.0", 27 to "8.1", 28 to "9",
        29 to "10", 30 to "11", 31 to "12", 32 to "12.1",
        33 to "13", 34 to "14", 35 to "15", 36 to "16",
    )

    fun checkIntegrity(): Verdict {
        val evidence = mutableListOf<String>()
        var score = 0

        /**
         * All of these values are lowercased so that the contains checks below ignore case.
         */
        val brand = Build.BRAND.lowercase()
        val manufacturer = Build.MANUFACTURER.lowercase()
        val model = Build.MODEL.lowercase()
        val product = Build.PRODUCT.lowercase()
        val device = Build.DEVICE.lowercase()
        val hardware = Build.HARDWARE.lowercase()
        val fingerprint = Build.FINGERPRINT.lowercase()

        val knownOemBrands = listOf(
            "xiaomi", "redmi", "huawei", "honor", "oppo", "vivo",
            "oppo", "oneplus", "samsung", "meizu", "realme", "iqoo",
            "nubia", "lenovo", "zte", "smartisan", "blackshark", "rog"
        )

        /**
         * Substring match on brand or manufacturer, so a value with extra text around a listed
         * name still counts as a known maker.
         */
        val isKnownOem = knownOemBrands.any { brand.contains(it) || manufacturer.contains(it) }

        if (isKnownOem && (model.contains("sdk") || model.contains("emulator") || product.contains("sdk"))) {
            score += 40
            evidence.add(decode(intArrayOf(
                21659, 29206, 114, 126, 56, 40, 59, 52, 62, 115, 20052, 22481,
                21421, 114, 126, 55, 53, 62, 63, 54, 115, 30593, 30372,
            )))
        }

        val osVersion = Build.VERSION.RELEASE.trim()
        /**
         * SDK levels that are not in the map give null, which skips this check.
         */
        val expectedVersion = androidVersions[Build.VERSION.SDK_INT]
        if (expectedVersion != null && osVersion.isNotEmpty()) {
            val expectedMajor = expectedVersion.split('.')[0]
            // This is a prefix test. For SDK 33 the expected value is "13": a release of "13"
            // passes, while "11" adds 30 points, which on its own makes the device not genuine.
            if (!osVersion.startsWith(expectedMajor)) {
                score += 30
                evidence.add(decode(intArrayOf(
                    31905, 32389, 29202, 26486, 30593, 30372, 114, 27, 10, 19,
                    126, 33, 24, 47, 51, 54, 62, 116, 12, 31,
                    8, 9, 19, 21, 20, 116, 9, 30, 17, 5,
                    19, 20, 14, 39, 8654, 126, 40, 63, 54, 115,
                )))
            }
        }

        for (pattern in xoredPatterns) {
            // Decoded again on every call to checkIntegrity.
            val decoded = String(pattern.map { (it xor 0x5A).toChar() }.toCharArray())
            if (hardware.contains(decoded) || fingerprint.contains(decoded)) {
                // A match on a device that claims a known maker weighs twice as much as a match on
                // an unknown one.
                score += if (isKnownOem) 40 else 20
                evidence.add(
                    if (isKnownOem) {
                        decode(intArrayOf(
                            30774, 20140, 25437, 32483, 114, 126, 50, 45, 115, 20052, 21659,
                            29206, 114, 126, 56, 40, 59, 52, 62, 115, 30593, 30372,
                        ))
                    } else {
                        decode(intArrayOf(
                            30774, 20140, 25437, 32483, 30155, 20326, 27259,
                            25221, 22066, 114, 126, 50, 45, 115,
                        ))
                    }
                )
                // Only the first matching pattern is scored, so this loop adds at most 40 points.
                break
            }
        }

        /**
         * Fingerprints that contain "generic" skip both consistency checks.
         */
        if (fingerprint.isNotEmpty() && !fingerprint.contains("generic")) {
            if (brand.isNotEmpty() && !fingerprint.contains(brand)) {
                score += 25
                evidence.add(decode(intArrayOf(
                    28, 19, 20, 29, 31, 8, 10, 8, 19, 20, 14, 20055, 21617, 21659, 29206,
                )))
            }
            if (product.isNotEmpty() && !fingerprint.contains(product)) {
                score += 25
                evidence.add(decode(intArrayOf(
                    28, 19, 20, 29, 31, 8, 10, 8, 19, 20, 14, 20055, 21617, 20221, 21659, 21591,
                )))
            }
        }

        /**
         * This 10-point check applies only to unknown makers, and it only tips the verdict when
         * combined with another check. For example, 25 + 10 = 35 gives not genuine.
         */
        if (device.isNotEmpty() && product.isNotEmpty() && device != product) {
            if (!isKnownOem) {
                score += 10
                evidence.add(decode(intArrayOf(
                    62, 63, 44, 51, 57, 63, 117, 42, 40,
                    53, 62, 47, 57, 46, 122, 20055, 20058, 33198,
                    114, 126, 62, 63, 44, 51, 57, 63, 117,
                    126, 42, 40, 53, 62, 47, 57, 46, 115,
                )))
            }
        }

        /**
         * The threshold is 30. A single 25-point mismatch still counts as genuine, but two of them
         * (50) do not.
         */
        val genuine = score < 30

        if (!genuine) {
            RiskSdk.report("device_fake", evidence.joinToString(";"))
        }

        /**
         * The largest possible raw total is 160, so the cap changes only the reported score.
         */
        return Verdict(genuine, score.coerceAtMost(100), evidence)
    }

    // Strings are stored as character codes XORed with 0x5A.
    private fun decode(encoded: IntArray): String {
        // Each code is reduced to a Char, so only the low 16 bits of the XOR result are kept.
        val chars = CharArray(encoded.size)
        for (i in encoded.indices) {
            chars[i] = (encoded[i] xor 0x5A).toChar()
        }
        return String(chars)
    }
}
