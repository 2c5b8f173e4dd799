/*
 * Creates TLS sockets from one SSLContext that is built when the object is constructed, using an
 * optional client keystore, its password and an optional trust store. createContext feeds the key
 * managers from VirtuosoKeyManagerFactory and the trust managers from VirtuosoTrustManagerFactory
 * into that context. Any failure during this setup makes the constructor throw IOException. Every
 * socket method then draws on the context's socket factory, and connectSocket can bind to a local
 * address before it connects.
 */
package com.briridor.common.net.security

import com.briridor.common.utility.Logger

import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketAddress
import java.security.KeyStore

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

internal class VirtuosoSSLSocketFactory @JvmOverloads @Throws(IOException::class) constructor(
    private val mClientKeyStore: KeyStore?,
    private val mClientKeyStorePwd: String?,
    private val mTrustedKeyStore: KeyStore? = null
) {
    /**
     * This initializer runs after the constructor properties are assigned, so createContext
     * already sees the keystores and password.
     */
    private val mSSLContext = createContext()

    @Throws(IOException::class)
    constructor() : this(null, null)

    @Throws(IOException::class)
    constructor(truststore: KeyStore?) : this(null, null, truststore)

    @Suppress("FunctionName")
    fun SSLSocketFactory(): SSLSocketFactory {
        return mSSLContext.socketFactory
    }

    @Throws(IOException::class)
    private fun createContext(): SSLContext {
        var ctx: SSLContext
        try {
            ctx = SSLContext.getInstance(mAlgorithm)
            // The null third argument makes SSLContext use its default SecureRandom.
            ctx.init(
                VirtuosoKeyManagerFactory(mClientKeyStore, mClientKeyStorePwd).keyManagers,
                VirtuosoTrustManagerFactory(mTrustedKeyStore).trustManagers, null
            )
        } catch (ex: Exception) {
            Logger.Forest.d("This exception was caught and handled.  Throwing new IOException.", ex)
            // Only the message is carried over; the original exception is logged just above and is
            // not attached as the cause.
            throw IOException(ex.message)
        }
        return ctx
    }

    @Throws(IOException::class)
    fun connectSocket(
        sock: Socket?,
        host: String,
        port: Int,
        localAddress: InetAddress?,
        aLocalPort: Int
    ): Socket {
        val remoteAddress: SocketAddress = InetSocketAddress(host, port)
        var socket = sock
        if (socket == null)
            socket = this.createSocket()
        // The cast throws ClassCastException if the caller supplies a socket that is not an
        // SSLSocket.
        val sslSocket = socket as SSLSocket
        // Binding happens only when a local address or a positive port is given, and a negative
        // port becomes 0, meaning any free port. For example, a local address with aLocalPort -1
        // binds to that address on port 0.
        if (localAddress != null || aLocalPort > 0) {
            val localPort = if (aLocalPort < 0) 0 else aLocalPort
            sslSocket.bind(InetSocketAddress(localAddress, localPort))
        }
        sslSocket.connect(remoteAddress)
        return sslSocket
    }

    @Throws(IOException::class)
    fun createSocket(): Socket {
        return mSSLContext.socketFactory.createSocket()
    }

    @Throws(IOException::class)
    fun createSocket(s: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        return mSSLContext.socketFactory.createSocket(s, host, port, autoClose)
    }

    /**
     * All instances compare equal whatever their keystores, and hashCode stays consistent with
     * this by returning the class's hash.
     */
    override fun equals(other: Any?): Boolean {
        return other != null && other.javaClass == VirtuosoSSLSocketFactory::class.java
    }

    override fun hashCode(): Int {
        return VirtuosoSSLSocketFactory::class.java.hashCode()
    }

    val isSecure: Boolean
        @Throws(IllegalArgumentException::class)
        get() = true

    companion object {
        private const val mAlgorithm = "TLS"
    }
}
