/*
 * Builds signing headers for one request. It reads a stored secret, then computes an HMAC over a
 * timestamp, a nonce and the body hash joined by newlines; the verifier must rebuild the same
 * string.
 */
package com.pelritec.risksdk

import app.risk.PrefStore
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * 请求签名底座：对 ts + nonce + md5(body) 做 HMAC-SHA256（优先 RiskNative，返回 null 时用 JCA）。
 * 此处只给**可用底座**（不假装防住抓包）。
 */
class SecureChannel private constructor() {
    companion object { @JvmField val instance = SecureChannel() }

    /** 为一次受保护请求返回要加到标头的三字段（x-ts/x-nonce/x-sign）；未配置密钥时返回空表。 */
    fun signRequest(rawBody: String): Map<String, String> {
        val secret = PrefStore.sp.getString("dev_secret", "") ?: ""
        if (secret.isEmpty()) return emptyMap()
        // The timestamp is in whole seconds, so 12345678 ms becomes "12345".
        val ts = (System.currentTimeMillis() / 1000).toString()
        // The nonce is the 32 hex digits of a random UUID with the dashes removed, cut to the
        // first 20.
        val nonce = UUID.randomUUID().toString().replace("-", "").take(20)
        val bodyHash = MessageDigest.getInstance("MD5").digest(rawBody.toByteArray()).joinToString("") { "%02x".format(it) }
        val toSign = "$ts\n$nonce\n$bodyHash"
        // Whichever path supplies the MAC bytes, they are hex-encoded in lowercase; the JCA path
        // gives 64 characters.
        val sign = (RiskNative.hmac(secret.toByteArray(), toSign.toByteArray())
            ?: Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(secret.toByteArray(), "HmacSHA256"))
            }.doFinal(toSign.toByteArray())).joinToString("") { "%02x".format(it) }
        return mapOf("x-ts" to ts, "x-nonce" to nonce, "x-sign" to sign)
    }
}
