/*
 * Exposes a client-certificate key store through IKeyStore by forwarding every call, with its
 * arguments unchanged, to one VirtuosoSecurity object created for the given path and authority.
 * Nothing is kept here, so each call behaves as the security object does.
 */
package com.briridor.common.net.security

import com.briridor.common.net.security.client.IKeyStore
import java.io.InputStream
import java.security.KeyStore
import java.security.KeyStoreException
import java.util.Date

/**
 * The host application's client-certificate key store, kept under [rootSecurityPath] for the
 * given authority.
 */
class VSClientExtension @Throws(KeyStoreException::class) constructor(rootSecurityPath: String?, authority: String) : IKeyStore {

    private val security = VirtuosoSecurity.createClientVirtuosoSecurity(rootSecurityPath, authority)

    override fun importPKCS12(input: InputStream?, password: String?) = security.importPKCS12(input, password)

    override fun getEntry(alias: String, trusted: Boolean): KeyStore.Entry? = security.getEntry(alias, trusted)

    override fun containsAlias(alias: String, trusted: Boolean): Boolean = security.containsAlias(alias, trusted)

    override fun getCreationDate(alias: String, trusted: Boolean): Date? = security.getCreationDate(alias, trusted)

    override fun deleteEntry(alias: String) = security.deleteEntry(alias)
}
