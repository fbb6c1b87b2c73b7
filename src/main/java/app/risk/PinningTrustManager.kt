/*
 * Verifies a server chain in two stages. A throw from the system check ends the handshake before
 * pins are examined. If the chain passes but no certificate's key hash is pinned, a risk event is
 * reported and the handshake is refused.
 */
package app.risk

import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.X509TrustManager

internal class PinningTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) {}

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        // 1) 先让系统验证（本机信任是基础）
        CertPinning.delegateTrustManager.checkServerTrusted(chain, authType)
        // 2) 再验证 pin（防 MITM）
        for (cert in chain) {
            // The pin is "sha256/" plus the unwrapped Base64 of the SHA-256 of the encoded public
            // key, matching the form of the pinnedHashes strings.
            val pin = "sha256/" + android.util.Base64.encodeToString(
                MessageDigest.getInstance("SHA-256").digest(cert.publicKey.encoded),
                android.util.Base64.NO_WRAP,
            )
            // One match anywhere in the chain, whether leaf, intermediate or root, accepts the
            // whole chain.
            if (pin in CertPinning.pinnedHashes) return
        }
        // 3) 全部 pin 不命中 → 上报 mitm_ca/pin_mismatch + 阻断
        runCatching { RiskReporter.report("mitm_ca", "pin_mismatch") }
        // The report above runs inside runCatching, so a failing report cannot stop this
        // exception.
        throw SSLPeerUnverifiedException("pin mismatch")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> =
        CertPinning.delegateTrustManager.acceptedIssuers
}
