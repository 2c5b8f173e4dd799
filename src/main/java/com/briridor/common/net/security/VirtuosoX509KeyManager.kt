package com.briridor.common.net.security

import java.net.Socket
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.X509KeyManager

/**
 * [X509KeyManager] that delegates all key and alias selection to a default key manager.
 */
internal class VirtuosoX509KeyManager(private val mDefaultManager: X509KeyManager) : X509KeyManager {

    override fun chooseClientAlias(keyType: Array<out String>, issuers: Array<out Principal>, socket: Socket): String? {
        return mDefaultManager.chooseClientAlias(keyType, issuers, socket)
    }

    /**
     * Determines if a given X509Certificate was issued by a given Principal
     * @param p issuer principal
     * @param c certificate
     * @return true if the issuer of [c] matches [p], otherwise false
     */
    fun isClientCertForIssuer(p: Principal, c: X509Certificate): Boolean {
        return c.issuerX500Principal == p
    }

    override fun chooseServerAlias(keyType: String, issuers: Array<out Principal>, socket: Socket): String {
        return mDefaultManager.chooseServerAlias(keyType, issuers, socket)
    }

    override fun getCertificateChain(alias: String): Array<X509Certificate> {
        return mDefaultManager.getCertificateChain(alias)
    }

    override fun getClientAliases(keyType: String, issuers: Array<out Principal>): Array<String> {
        return mDefaultManager.getClientAliases(keyType, issuers)
    }

    override fun getPrivateKey(alias: String): PrivateKey {
        return mDefaultManager.getPrivateKey(alias)
    }

    override fun getServerAliases(keyType: String, issuers: Array<out Principal>): Array<String> {
        return mDefaultManager.getServerAliases(keyType, issuers)
    }
}
