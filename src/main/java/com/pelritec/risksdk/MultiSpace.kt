/*
 * Maps the current process UID to a SpaceInfo in a single stateless call.
 */
package com.pelritec.risksdk

/**
 * 多空间识别：按 UID/100000 得到的 userId 判断所处空间；除 0 以外均视为高风险。
 */
object MultiSpace {

    /**
     * kind is a fixed label for each branch, and evidence is built per branch by XOR-ing each int
     * with 0x5A.
     */
    data class SpaceInfo(
        val userId: Int,
        val kind: String,
        val risky: Boolean,
        val evidence: String,
    )

    fun getSpaceInfo(): SpaceInfo {
        /**
         * Integer division drops the per-app part. For example, UID 10123 gives 0, and 99910123
         * gives 999.
         */
        val appId = android.os.Process.myUid() / 100_000
        /**
         * Branches are tested in order, so 77 matches the repair branch before the 10..99 range
         * can claim it.
         */
        return when {
            appId == 0 -> SpaceInfo(0, "main", false,
                intArrayOf(20065,31264,38318).map { (it xor 0x5A).toChar() }.joinToString(""))
            appId == 999 -> SpaceInfo(999, "clone_miui", true,
                intArrayOf(23637,31785,24270,30066,21398,24410,31264,38318).map { (it xor 0x5A).toChar() }.joinToString(""))
            appId == 77 -> SpaceInfo(77, "repair", true,
                intArrayOf(20051,26181,32430,20404,27259,24405,31264,38318).map { (it xor 0x5A).toChar() }.joinToString(""))
            // For example, 12 falls here as privacy. Values such as 5 or 150 fall through to
            // clone_other, which is also marked risky.
            appId in 10..99 -> SpaceInfo(appId, "privacy", true,
                intArrayOf(31606,20182,31264,38318,117,38602,31131,31264,38318,114,47,41,63,40,19,62,103,126,
                           47,41,63,40,19,62,115).map { (it xor 0x5A).toChar() }.joinToString(""))
            else -> SpaceInfo(appId, "clone_other", true,
                intArrayOf(22848,24410,23523,22066,114,47,41,63,40,19,62,103,126,47,41,63,40,19,62,115)
                    .map { (it xor 0x5A).toChar() }.joinToString(""))
        }
    }
}
