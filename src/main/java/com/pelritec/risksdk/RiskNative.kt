/*
 * Bridge to the SDK's native library. This source does not hold that library and it is not written
 * here: the load fails and is caught, so available() is false, scan() gives "" and md5Hex and hmac
 * give null, and every caller takes its Java path.
 */
package com.pelritec.risksdk

object RiskNative {
    private val loaded = runCatching { System.loadLibrary("risksdk") }.isSuccess

    fun available(): Boolean = loaded

    fun scan(): String = if (loaded) nativeScan() else ""

    fun md5Hex(s: String): String? = if (loaded) nativeMd5Hex(s) else null

    fun hmac(key: ByteArray, data: ByteArray): ByteArray? = if (loaded) nativeHmac(key, data) else null

    private external fun nativeScan(): String
    private external fun nativeMd5Hex(s: String): String?
    private external fun nativeHmac(key: ByteArray, data: ByteArray): ByteArray?
}
