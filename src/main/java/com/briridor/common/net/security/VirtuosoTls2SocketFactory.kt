/*
 * Wraps another SSLSocketFactory and passes every socket-creation and cipher-suite call straight
 * to it. Each created socket then goes through enableTLSOnSocket, which rewrites its enabled
 * protocol list. If the socket supports TLSv1.1 or TLSv1.2, only those of the two that it supports
 * are enabled. Otherwise only TLSv1 is enabled.
 */
package com.briridor.common.net.security

import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * Socket factory that enables TLSv1.1/TLSv1.2 on created sockets where supported,
 * falling back to TLSv1 otherwise.
 */
internal class VirtuosoTls2SocketFactory(val delegate: SSLSocketFactory) : SSLSocketFactory() {
    /**
     * Cipher suites are not changed; only protocol versions are adjusted.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    /**
     * This overload layers TLS over an existing connected socket; autoClose decides whether
     * closing the TLS socket also closes that socket.
     */
    @Throws(IOException::class)
    override fun createSocket(socket: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        val created = delegate.createSocket(socket, host, port, autoClose)
        return enableTLSOnSocket(created)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return enableTLSOnSocket(socket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(host, port, localHost, localPort)
        return enableTLSOnSocket(socket)
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        val socket = delegate.createSocket(host, port)
        return enableTLSOnSocket(socket)
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        val socket = delegate.createSocket(address, port, localAddress, localPort)
        return enableTLSOnSocket(socket)
    }

    /**
     * Sockets that are not SSLSocket instances come back untouched.
     */
    private fun enableTLSOnSocket(socket: Socket): Socket {
        if (socket is SSLSocket) {
            val sslSocket = socket as SSLSocket
            if (supportsNonLegacyTLS(sslSocket)) {
                // For example, if the supported protocols are [TLSv1, TLSv1.1], the enabled list
                // becomes [TLSv1.1], so a server that only accepts TLSv1 will fail the handshake.
                socket.setEnabledProtocols(MODERN_PROTOCOLS.filter { it in sslSocket.supportedProtocols }.toTypedArray())
            } else {
                // This path is reached only when neither TLSv1.1 nor TLSv1.2 appears in the
                // supported list.
                socket.setEnabledProtocols(LEGACY_PROTOCOLS)
            }
        }
        return socket
    }

    /**
     * Returns true as soon as either TLSv1.1 or TLSv1.2 is found, and false for an empty list.
     */
    private fun supportsNonLegacyTLS(sslSocket: SSLSocket): Boolean {
        for (protocol in sslSocket.supportedProtocols) {
            if (protocol == TLS_v1_1 || protocol == TLS_v1_2) {
                return true
            }
        }
        return false
    }

    companion object {
        private const val TLS_v1 = "TLSv1"
        private const val TLS_v1_1 = "TLSv1.1"
        private const val TLS_v1_2 = "TLSv1.2"
        private val LEGACY_PROTOCOLS = arrayOf(TLS_v1)
        /**
         * Only these two versions can ever be enabled on the modern path, so any newer version the
         * socket supports stays disabled.
         */
        private val MODERN_PROTOCOLS = arrayOf(TLS_v1_1, TLS_v1_2)
    }
}
