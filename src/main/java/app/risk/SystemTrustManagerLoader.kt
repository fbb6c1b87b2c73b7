/*
 * Loads the platform's default X509 trust manager, with the default trust store because the
 * KeyStore is null, for CertPinning's delegate.
 */
package app.risk

import java.security.KeyStore
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal object SystemTrustManagerLoader : () -> X509TrustManager {
    override fun invoke(): X509TrustManager {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(null as KeyStore?)
        return tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
