/*
 * Holds the embedded public-key pins and the system trust manager that PinningTrustManager
 * consults on each server handshake, and lazily builds a pinned socket factory through
 * PinnedSocketFactoryLoader. Callers pass a connection to applyPinnedFactory before connecting,
 * and only HTTPS connections get the factory.
 */
package app.risk

import java.net.HttpURLConnection
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.X509TrustManager

/**
 * 证书 pin：先经系统 TrustManager 校验，再比对证书链公钥的 SHA-256 pin。
 *
 * 任一 pin 命中即通过；全不命中则 mitm_ca/pin_mismatch + 阻断。
 */
internal object CertPinning {

    // 嵌入的 pin 集合
    val pinnedHashes: Set<String> = setOf(
        "sha256/SGijp3Uf35PV5NduNc/Lopx+z0vWoRtEMun/Q0pJu3w=",
        "sha256/brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=",
        "sha256/sCkq5UWXjg+7mKu9lMhhYF5bGLsy7VI/UNW3tccdR7w=",
        "sha256/diGVwiVYbubAI3RW4hB9xU8e/CH2GnkuvVFZE8zmgzI=",
        "sha256/C5+lpZ7tcVwmwQIMcRtPbsQtWLABXhQzejna0wHFr8M=",
        "sha256/rnhtVs65ADYfQGtMuB0jq2kZwwHy6/iqnBiUKcK1m0Y=",
        "sha256/Douxi77vs4G+Ib/BogbTFymEYq0QSFXwSgVCaZcI09Q=",
    )

    /** 系统 TrustManager（delegate 校验）*/
    val delegateTrustManager: X509TrustManager by lazy(SystemTrustManagerLoader)

    /**
     * Built on the first applyPinnedFactory call, after which every pinned connection shares one
     * SSL context.
     */
    private val pinnedSocketFactory: SSLSocketFactory by lazy(PinnedSocketFactoryLoader)

    fun applyPinnedFactory(conn: HttpURLConnection) {
        if (conn is HttpsURLConnection) {
            conn.sslSocketFactory = pinnedSocketFactory
        }
    }

}
