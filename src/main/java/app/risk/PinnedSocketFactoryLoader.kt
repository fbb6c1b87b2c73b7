/*
 * Builds a TLS socket factory whose only trust manager is a new PinningTrustManager, supplying
 * CertPinning's lazy pinned factory.
 */
package app.risk

import java.security.SecureRandom
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

internal object PinnedSocketFactoryLoader : () -> SSLSocketFactory {
    override fun invoke(): SSLSocketFactory {
        return SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(PinningTrustManager()), SecureRandom())
        }.socketFactory
    }
}
