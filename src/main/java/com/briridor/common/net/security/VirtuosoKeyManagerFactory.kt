/*
 * Builds key managers for client certificates from an optional keystore and password. It
 * initialises the platform's default-algorithm KeyManagerFactory and rejects an empty result.
 * Every X509KeyManager is then wrapped in VirtuosoX509KeyManager, and other managers pass through
 * unchanged.
 */
package com.briridor.common.net.security

import java.security.KeyStore
import java.security.NoSuchAlgorithmException

import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.X509KeyManager

/**
 * A wrapper of the KeyManagerFactory class for supporting management of client certificates.
 */
internal class VirtuosoKeyManagerFactory(keystore: KeyStore?, password: CharArray?) {
    constructor(keystore: KeyStore?, password: String?) : this(keystore, password?.toCharArray())

    val keyManagers: Array<KeyManager>

    init {
        val kmfactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmfactory.init(keystore, password)
        val keyManagers = kmfactory.keyManagers
        val krr = keyManagers.size

        // An empty result raises NoSuchAlgorithmException, so callers never receive an empty
        // keyManagers array.
        if (krr == 0) {
            throw NoSuchAlgorithmException("no manager found")
        }

        this.keyManagers = Array(krr) { i ->
            val km = keyManagers[i]
            if (km is X509KeyManager)
                VirtuosoX509KeyManager(km)
            else
                km
        }
    }
}
