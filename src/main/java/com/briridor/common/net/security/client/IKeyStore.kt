package com.briridor.common.net.security.client

import java.io.InputStream
import java.security.KeyStore
import java.util.Date

/**
 * The client-certificate key store that the SDK hands to the host application.
 */
interface IKeyStore {
    /** Imports the entries of a PKCS#12 file; a wrong password throws IOException and imports nothing. */
    fun importPKCS12(input: InputStream?, password: String?)
    fun getEntry(alias: String, trusted: Boolean): KeyStore.Entry?
    fun containsAlias(alias: String, trusted: Boolean): Boolean
    fun getCreationDate(alias: String, trusted: Boolean): Date?
    fun deleteEntry(alias: String)
}
