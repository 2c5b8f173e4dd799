package com.briridor.common.net.security

import java.security.KeyStore
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust managers that accept what the platform trusts, and then what the given trust store holds.
 */
internal class VirtuosoTrustManagerFactory(trustStore: KeyStore?) {

    val trustManagers: Array<TrustManager>

    init {
        val default = x509Manager(null)
        val client = trustStore?.let { x509Manager(it) }
        trustManagers = arrayOf(VirtuosoX509TrustManager(default, client))
    }

    private fun x509Manager(store: KeyStore?): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        factory.init(store)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}
