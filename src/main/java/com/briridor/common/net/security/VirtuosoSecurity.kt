package com.briridor.common.net.security

import android.os.FileObserver
import android.text.TextUtils
import android.util.Base64
import com.briridor.common.repository.interfaces.GlobalAppContext
import com.briridor.common.utility.DiskUtils
import com.briridor.common.utility.Logger
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.UnrecoverableEntryException
import java.security.UnrecoverableKeyException
import java.security.cert.CertificateException
import java.util.Date
import javax.crypto.SecretKey
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory

/**
 * Performs key storing in accordance with proper security.
 * The primary keystore contains client certificates.
 * The secondary keystore contains trusted certificates.  Unfortunately, both keystores must be in the same format and use the same
 * type of security.
 */
class VirtuosoSecurity
@Throws(KeyStoreException::class)
private constructor(
    rootSecurityPath: String?,
    authority: String,
    /**
     * is this a reference to an internal keystore managed by the SDK?
     */
    isInternal: Boolean
) {
    private val mAuthority: String

    // Set when this instance writes a store, so the observer skips reloading it.
    private var mIUpdatedClient = false
    private var mIUpdatedTrust = false
    private var mTmfactory: TrustManagerFactory? = null
    private var mKeyStoreRootDir = ""
    private var mClientStore: KeyStore? = null
    private var mTrustedStore: KeyStore? = null
    private var mKeyStoreRootObserver: FileObserver? = null

    /**
     * Constructor.  If this is accessed internally, set the flag.  Throws IllegalArgumentException if authority is not valid
     *
     * @param rootSecurityPath - the path to the common client keystore folder, used for internal downloader accessing security.
     * @param authority        - the ContentProvider authority or other id to identify the keystore.  This is currently hashed for additional
     * security.  Should be a unique value per client
     */
    init {
        if (TextUtils.isEmpty(authority)) throw IllegalArgumentException("Invalid authority")
        mAuthority = authority
        if (TextUtils.isEmpty(rootSecurityPath)) {
            Logger.Forest.d("Prepared keystore root unavailable")
            mKeyStoreRootDir = DiskUtils.keystoreRootDirectory?.let { it } ?: GlobalAppContext.getInstance().get().getExternalFilesDir(null)?.absolutePath?.let { it } ?: ""
            if (mKeyStoreRootDir.isNotEmpty() && !mKeyStoreRootDir.endsWith("/")) mKeyStoreRootDir += "/"
        }  else {
            // Because a String based tree descriptor is being used, we need the trailing slash.
            mKeyStoreRootDir = (rootSecurityPath ?: "") + if (rootSecurityPath!!.endsWith("/")) "" else "/"
        }
        if (!TextUtils.isEmpty(mKeyStoreRootDir)) {
            mClientStore = getKeyStore(false)
            mTrustedStore = getKeyStore(true)
            /**
             * Sets a file observer on the keystore root directory to check for changes.
             */
            mKeyStoreRootObserver = object : FileObserver(mKeyStoreRootDir, FileObserver.CLOSE_WRITE or FileObserver.DELETE or FileObserver.DELETE_SELF) {
                override fun onEvent(event: Int, path: String?) {
                    var reloadStore: Boolean
                    var trust: Boolean
                    synchronized<Unit>(this@VirtuosoSecurity) {
                    when (event) {
                        DELETE_SELF -> try {
                            mClientStore = getKeyStore(false)
                            mTrustedStore = getKeyStore(true)
                        } catch (e: KeyStoreException) {
                            Logger.Forest.e("problem reloading KeyStore", e)
                        }

                        CLOSE_WRITE, DELETE -> {
                            Logger.Forest.d("Handling keystore observer event")
                            reloadStore = false
                            trust = false
                            if (path!!.endsWith(TRUSTEDSTORE_FILENAME)) {
                                if (mIUpdatedTrust) {
                                    mIUpdatedTrust = false
                                } else {
                                    reloadStore = true
                                    trust = true
                                }
                            }
                            else if (path.endsWith(KEYSTORE_FILENAME)) {
                                if (mIUpdatedClient) {
                                    mIUpdatedClient = false
                                } else {
                                    reloadStore = true
                                    trust = false
                                }
                            }
                            if (reloadStore) try {
                                if (trust) mTrustedStore = getKeyStore(true) else mClientStore = getKeyStore(false)
                            } catch (e: KeyStoreException) {
                                Logger.Forest.e("problem reloading KeyStore", e)
                            }
                        }
                    }
                    }
                }
            }
            mKeyStoreRootObserver!!.startWatching()
        }
    }

    /**
     * The retrieved TrustManagerFactory assumes that if no KeyStore is defined secondarily that the
     * trusted certificates are utilized within whatever provider is being utilized for security.
     */
    val trustManagerFactory: TrustManagerFactory?
        get() {
            if (mTmfactory == null) {
                try {
                    mTmfactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
                    mTmfactory!!.init(null as KeyStore?)
                } catch (e: NoSuchAlgorithmException) {
                } catch (e: KeyStoreException) {
                }
            }
            return mTmfactory
        }

    /**
     * Imports a PKCS12 keystore into the secure store
     *
     * @param input    - the input stream to the PKCS12 file contents
     * @param password - the password for the file.  Can be null if no importation is assured.
     */
    @Throws(
        CertificateException::class,
        KeyStoreException::class,
        UnrecoverableKeyException::class,
        NoSuchAlgorithmException::class,
        IOException::class
    )
    fun importPKCS12(input: InputStream?, password: String?) {
        // if no password has been provided, it must be an empty password.
        val pass = password?.toCharArray() ?: kotlin.CharArray(0)
        val importedStore = createKeyStoreFromPKCS12(input, pass)
            ?: throw IOException("Unable to read PKCS12 data")
        importKeyStore(importedStore, pass, false)
    }

    /**
     * Returns the keystore entry with the given alias
     *
     * @param alias   - the alias name
     * @param trusted - is this a trusted credential?
     * @return - the entry or null if no entry has that alias
     * @throws UnrecoverableEntryException - if the entry cannot be accessed
     * @throws NoSuchAlgorithmException    - the alg fails
     * @throws KeyStoreException           - the keystore load fails
     */
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, UnrecoverableEntryException::class)
    fun getEntry(alias: String, trusted: Boolean): KeyStore.Entry? {
        val store = if (trusted) mTrustedStore else mClientStore
        val entry: KeyStore.Entry?
        entry = if (store == null || !store.containsAlias(alias)) null else store.getEntry(alias, if (store.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry::class.java)) null else KeyStore.PasswordProtection(clientPasswordAsCharArray(trusted)))
        return entry
    }

    /**
     * Returns true if the given alias exists in the keystore
     *
     * @param alias   - the alias name
     * @param trusted - is this a trusted credential?
     * @return - true if they keystore contains the alias
     */
    @Throws(KeyStoreException::class)
    fun containsAlias(alias: String, trusted: Boolean): Boolean {
        val store = if (trusted) mTrustedStore else mClientStore
        return store != null && store.containsAlias(alias)
    }

    /**
     * [KeyStore.getCreationDate]
     */
    @Throws(KeyStoreException::class)
    fun getCreationDate(alias: String, trusted: Boolean): Date? {
        val store = if (trusted) mTrustedStore else mClientStore
        return store?.getCreationDate(alias)
    }

    /**
     * [KeyStore.deleteEntry]
     */
    @Throws(KeyStoreException::class, IOException::class)
    @Synchronized
    fun deleteEntry(alias: String) {
        val store = mClientStore
        if (store != null) {
            store.deleteEntry(alias)
            try {
                storeKeyStore(store, false)
            } catch (e: NoSuchAlgorithmException) {
                Logger.Forest.e("Alg Issue in removing entry", e)
            } catch (e: CertificateException) {
                Logger.Forest.e("Cert Issue in removing entry", e)
            }
        }
    }

    /**
     * Retrieves the secure SocketFactory unless no trusted certificates are present in which case it returns the default Java secure socket
     * factory.
     *
     * @return - the SocketFactory
     */
    @Throws(
        NoSuchAlgorithmException::class,
        KeyManagementException::class,
        KeyStoreException::class,
        UnrecoverableKeyException::class,
        IOException::class
    )
    fun SSLSocketFactory(): SSLSocketFactory {
        val factory: SSLSocketFactory
        if (mTrustedStore != null && mTrustedStore!!.size() > 0) {
            factory = VirtuosoSSLSocketFactory(mClientStore, clientPassword(false), mTrustedStore).SSLSocketFactory()
        } else {
            val context = SSLContext.getInstance("TLSv1.2")
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            kmf.init(null, null)
            val tmf = trustManagerFactory
            val km = kmf.keyManagers
            context.init(km, tmf!!.trustManagers, SecureRandom())
            SSLContext.setDefault(context)
            factory = context.socketFactory
        }
        return factory
    }

    /**
     * Get's the keystore which is saved on disk.
     */
    @Throws(KeyStoreException::class)
    private fun getKeyStore(trusted: Boolean): KeyStore? {
        var fin: InputStream? = null
        var pfxstore: KeyStore? = null
        val keystore = keyStoreFile(trusted)
        try {
            fin = if (keystore.exists()) FileInputStream(keystore) else null
            pfxstore = loadKeyStore(fin, trusted)
        } catch (e: NoSuchAlgorithmException) {
            Logger.Forest.e("alg problem loading", e)
        } catch (e: CertificateException) {
            Logger.Forest.e("ce problem loading", e)
        } catch (e: FileNotFoundException) {
            Logger.Forest.e("fnf problem loading", e)
        } catch (e: IOException) {
            Logger.Forest.e("io problem loading", e)
            // assume the store has a password issue
            try {
                dumpKeyStore(if (trusted) mTrustedStore else mClientStore, clientPasswordAsCharArray(trusted))
            } catch (e1: Exception) {
            }
        } finally {
            if (fin != null) {
                try {
                    fin.close()
                } catch (e: IOException) {
                    Logger.Forest.e("problem closing fin", e)
                }
            }
        }
        return pfxstore
    }

    /** Imports a keystore that has been created  */
    @Throws(
        UnrecoverableKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        IOException::class
    )
    @Synchronized
    private fun importKeyStore(keystore: KeyStore?, keyStorePassword: CharArray?, toTrusted: Boolean) {
        val secureKeyStore = if (toTrusted) mTrustedStore else mClientStore
        if (keystore != null && secureKeyStore != null) {
            val enm = keystore.aliases()
            while (enm.hasMoreElements()) {
                val alias = enm.nextElement()
                if (keystore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry::class.java)) {
                    secureKeyStore.setKeyEntry(alias, keystore.getKey(alias, keyStorePassword), clientPasswordAsCharArray(toTrusted), keystore.getCertificateChain(alias)
                    )
                }
                if (keystore.entryInstanceOf(alias, KeyStore.SecretKeyEntry::class.java)) {
                    Logger.Forest.i("secretkey = " + keystore.getKey(alias, keyStorePassword).algorithm)
                    val skentry = KeyStore.SecretKeyEntry(keystore.getKey(alias, keyStorePassword) as SecretKey)
                    secureKeyStore.setEntry(alias, skentry, KeyStore.PasswordProtection(clientPasswordAsCharArray(toTrusted)))
                }
                if (keystore.entryInstanceOf(alias, KeyStore.TrustedCertificateEntry::class.java)) {
                    val trustEntry = KeyStore.TrustedCertificateEntry(keystore.getCertificate(alias))
                    secureKeyStore.setEntry(alias, trustEntry, null)
                }
            }
            storeKeyStore(secureKeyStore, toTrusted)
        } else {
            Logger.Forest.d("no key store provided or missing internal keystore")
        }
    }

    /**
     * Stores the keystore to the file system
     *
     * @param keystore
     */
    @Throws(
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        CertificateException::class,
        IOException::class
    )
    private fun storeKeyStore(keystore: KeyStore, isTrusted: Boolean) {
        val keystoreFile = keyStoreFile(isTrusted)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(keystoreFile, false)
        } catch (e: FileNotFoundException) {
            try {
                Logger.Forest.w("wait and retry - keystore file not found.")
                Thread.sleep(100)
                fos = FileOutputStream(keystoreFile, false)
            } catch (e1: Exception) {
                Logger.Forest.w("wait and retry - no access to file.", e1)
            }
        }
        if (fos != null) {
            // we've updated the keystore, need to tell the observer not to response
            if (isTrusted) mIUpdatedTrust = true else mIUpdatedClient = true
            keystore.store(fos, clientPasswordAsCharArray(isTrusted))
            try {
                fos.close()
            } catch (e: Exception) {
                Logger.Forest.w("issue closing fos")
            }
        } else {
            throw IOException("keystore file could not be opened for writing")
        }
    }

    /**
     * The client password is the alias passed in md5 hashed.
     */
    private fun clientPassword(trusted: Boolean): String? {
        return if (trusted) null else encode(mAuthority)
    }

    /**
     * convert password to char array
     */
    private fun clientPasswordAsCharArray(trusted: Boolean): CharArray? {
        return if (trusted) null else clientPassword(trusted)!!.toCharArray()
    }

    /**
     * create the keystore
     */
    @Throws(CertificateException::class, KeyStoreException::class)
    private fun createKeyStoreFromPKCS12(data: InputStream?, password: CharArray): KeyStore? {
        val store: KeyStore?
        store = try {
            loadKeyStore(data, "PKCS12", password)
        } catch (e: NoSuchAlgorithmException) {
            Logger.Forest.e("problem create alg", e)
            return null
        } catch (e: IOException) {
            Logger.Forest.e("problem create io", e)
            return null
        } finally {
            try {
                data?.close()
            } catch (e: IOException) {
                Logger.Forest.e("problem closing input", e)
            }
        }
        return store
    }

    /**
     * load the keystore
     */
    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class, IOException::class)
    private fun loadKeyStore(data: InputStream?, trusted: Boolean): KeyStore {
        return loadKeyStore(data, KeyStore.getDefaultType(), clientPasswordAsCharArray(trusted))
    }

    /**
     * load the keystore
     */
    @Throws(NoSuchAlgorithmException::class, CertificateException::class, IOException::class, KeyStoreException::class)
    private fun loadKeyStore(data: InputStream?, type: String, password: CharArray?): KeyStore {
        Logger.Forest.i("requested KeyStore Type is: " + type)
        Logger.Forest.i("Default KeyStore Type is: " + KeyStore.getDefaultType())
        try {
            val keyStore = KeyStore.getInstance(type)
            keyStore.load(data, password)
            return keyStore
        } finally {
            if (data != null) {
                try {
                    data.close()
                } catch (e: IOException) {
                    Logger.Forest.e("problem closing input on load", e)
                }
            }
        }
    }

    private fun keyStorePath(isTrusted: Boolean): String {
        return mKeyStoreRootDir + if (isTrusted) TRUSTEDSTORE_FILENAME else KEYSTORE_FILENAME
    }

    private fun keyStoreFile(isTrusted: Boolean): File {
        return File(keyStorePath(isTrusted))
    }

    companion object {
        private const val ENABLE_VIRTUOSO_SECURITY_PACKAGE = false
        private const val ENABLE_STORE_DUMP = false

        /**
         * Use this method to create a keystore for the virtuoso downloader when accessing a secure hub
         *
         * @param rootSecurityPath - the base path the the security keystore
         * @param authority - the alias to open and hash for the keystore
         * @return VirtuosoSecurity
         */
        @JvmStatic
        @Throws(KeyStoreException::class)
        fun createInternalVirtuosoSecurity(rootSecurityPath: String?, authority: String): VirtuosoSecurity {
            return VirtuosoSecurity(rootSecurityPath, authority, true)
        }

        /**
         * Use this method to create a keystore for a client accessing a secure hub
         *
         * @param rootSecurityPath - the base path the the security keystore
         * @param authority - the alias to open and hash for the keystore
         * @return VirtuosoSecurity
         */
        @JvmStatic
        @Throws(KeyStoreException::class)
        fun createClientVirtuosoSecurity(rootSecurityPath: String?, authority: String): VirtuosoSecurity {
            return VirtuosoSecurity(rootSecurityPath, authority, false)
        }

        /**
         * Returns the hex form of the MD5 digest if possible, on failure, of the Base64 encoding
         */
        @JvmStatic
        fun encode(string: String?): String? {
            if (string == null) return null
            val digest: ByteArray
            try {
                val md5 = MessageDigest.getInstance("MD5")
                md5.update(string.toByteArray())
                digest = md5.digest()
            } catch (e: NoSuchAlgorithmException) {
                val encoded = Base64.encode(string.toByteArray(), Base64.NO_PADDING or Base64.NO_WRAP)
                return toHex(encoded)
            }
            return toHex(digest)
        }

        fun toHex(string: String?): String? {
            return if (string == null) null else toHex(string.toByteArray())
        }

        /**
         * Returns a hex string
         */
        @JvmStatic
        fun toHex(hash: ByteArray): String {
            val buffer = StringBuilder(hash.size * 2)
            var i: Int
            for (aHash in hash) {
                i = aHash.toInt() and 0xff
                if (i < 0x10) buffer.append("0")
                buffer.append(Integer.toHexString(i))
            }
            return buffer.toString()
        }

        /**
         * Debug hook for dumping a keystore; currently does nothing.
         */
        @JvmStatic
        @Throws(KeyStoreException::class, UnrecoverableKeyException::class, NoSuchAlgorithmException::class)
        fun dumpKeyStore(keystore: KeyStore?, keyStorePassword: CharArray?) {
        }
        private val KEYSTORE_FILENAME = "client"
        private val TRUSTEDSTORE_FILENAME = "trust"
    }
}
