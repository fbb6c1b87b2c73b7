/*
 * Runs three independent checks in scan and adds their hits to one shared list. Each check sits in
 * its own runCatching, so a check that throws adds nothing and the later checks still run. The
 * first compares a file's trimmed text with a prefix. The second writes a probe file and resolves
 * the real path behind its descriptor through getDescriptorId. The third tests a fixed set of
 * directories for writability.
 */
package com.pelritec.risksdk

import android.content.Context
import app.risk.XorDecoder
import java.io.File
import java.io.FileDescriptor
import java.io.RandomAccessFile

/**
 * 三组探针：读取文件内容比对前缀、经 fd 反查探针文件的真实路径、检查若干目录是否可写。
 * 命中项以 ";" 拼接上报，并作为结果返回。
 */
object HardProbes {

    data class Verdict(val hits: List<String>)

    /**
     * Hits keep the order of the checks, so a content hit always comes before any path or
     * directory hit.
     */
    fun scan(ctx: Context): Verdict {
        val hits = mutableListOf<String>()

        runCatching {
            // 读取文件内容，非空且不以指定前缀开头则记为命中
            val path = (intArrayOf(
                117,42,40,53,57,117,41,63,54,60,117,59,46,46,40,117,57,47,40,40,63,52,46
            )).map { (it xor 0x5A).toChar() }.joinToString("")
            // If the file is missing or unreadable, readText throws, runCatching swallows it, and
            // no hit is added.
            val content = File(path).readText().trim()
            if (content.isNotEmpty()) {
                val prefix = (intArrayOf(47,96,40,96,47,52,46,40,47,41,46,63,62,5,59,42,42
                )).map { (it xor 0x5A).toChar() }.joinToString("")
                if (!content.startsWith(prefix)) {
                    hits += (intArrayOf(9,31,22,51,52,47,34,22405,24408,24162,114,126,57,46,34,9,46,40,115
                    )).map { (it xor 0x5A).toChar() }.joinToString("")
                }
            }
        }

        runCatching {
            // 写入探针文件，经 fd 反查其真实路径，不在本包的允许路径下则记为命中
            val probe = File(ctx.filesDir, ".probe_${System.nanoTime()}").also { it.writeText("p") }
            val pkg = ctx.packageName
            RandomAccessFile(probe, "r").use { raf ->
                val fd = getDescriptorId(raf.fd)
                // A -1 from getDescriptorId means the descriptor could not be read, so this check
                // is skipped without a hit.
                if (fd < 0) return@use
                val link = runCatching {
                    val fdDir = (intArrayOf(117,42,40,53,57,117,41,63,54,60,117,60,62,117
                    )).map { (it xor 0x5A).toChar() }.joinToString("")
                    // canonicalPath resolves the per-descriptor link to the file's real path. Any
                    // failure becomes "", which the next line treats as a skip.
                    File("$fdDir$fd").canonicalPath
                }.getOrDefault("")
                if (link.isEmpty()) return@use
                val legitimate = listOf(
                    XorDecoder.decode(intArrayOf(117,62,59,46,59,117,47,41,63,40,117,106,117)) + pkg,
                    XorDecoder.decode(intArrayOf(117,62,59,46,59,117,62,59,46,59,117)) + pkg,
                    XorDecoder.decode(intArrayOf(117,62,59,46,59,117,47,41,63,40,5,62,63,117,106,117)) + pkg,
                )
                val startsLegit = legitimate.any { link.startsWith(it) }
                val privateAndroidData = link.contains("/Android/data/${pkg}")
                // A hit needs both tests to fail. For example, a path that matches no listed
                // prefix but contains /Android/data/<pkg> is not a hit.
                if (!startsLegit && !privateAndroidData) {
                    hits += XorDecoder.decode(intArrayOf(26077,20140,36277,24542,35057,37271,23488,21579,114,126,40,63,59,54,115))
                }
            }
            probe.delete()
        }

        // 检查目录是否可写，可写则记为命中
        listOf(
            intArrayOf(117,42,40,53,57,117,57,42,47,51,52,60,53),
            intArrayOf(117,41,35,41,46,63,55,117,56,51,52),
            intArrayOf(117,41,35,41,117,54,51,56),
        ).forEach { spec ->
            val path = spec.map { (it xor 0x5A).toChar() }.joinToString("")
            runCatching {
                val dir = File(path)
                // A directory that does not exist gives false here. Each writable directory
                // appends the same label, so the list can hold duplicates.
                if (dir.canWrite()) {
                    hits += (intArrayOf(31905,32389,36277,24542,21429,20931,114,126,42,59,46,50,115
                    )).map { (it xor 0x5A).toChar() }.joinToString("")
                }
            }
        }

        if (hits.isNotEmpty()) {
            RiskSdk.report("hard_probe", hits.joinToString(";"))
        }
        return Verdict(hits)
    }

    /**
     * Reads FileDescriptor's private int field named "descriptor" by reflection. A missing field
     * or denied access returns -1 instead of throwing.
     */
    fun getDescriptorId(fd: FileDescriptor): Int = runCatching {
        val field = FileDescriptor::class.java.getDeclaredField("descriptor")
        field.isAccessible = true
        field.getInt(fd)
    }.getOrDefault(-1)
}
