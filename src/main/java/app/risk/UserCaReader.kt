/*
 * Describes the CA certificates the user installed (the "user:" aliases of the AndroidCAStore key
 * store) by subject, joined with ";"; null when there are none or they can't be read.
 */
package app.risk

import android.content.Context
import java.security.KeyStore
import java.security.cert.X509Certificate

object UserCaReader {
    fun describeUserCas(ctx: Context): String? = runCatching {
        val ks = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        ks.aliases().toList().filter { it.startsWith("user:") }
            .mapNotNull { (ks.getCertificate(it) as? X509Certificate)?.subjectX500Principal?.name }
            .joinToString(";")
            .ifEmpty { null }
    }.getOrNull()
}
