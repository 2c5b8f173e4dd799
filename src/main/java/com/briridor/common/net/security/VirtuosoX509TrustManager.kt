/*
 * Combines a default X509TrustManager with an optional client one. Both check methods ask the
 * default manager first. If it throws CertificateException, they defer to the client manager when
 * one is present and otherwise rethrow. An exception thrown by the client manager propagates
 * unchanged. getAcceptedIssuers merges the issuers of both managers when a client manager exists.
 */
package com.briridor.common.net.security

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.ArrayList

import javax.net.ssl.X509TrustManager

/**
 * Trust manager that falls back to the client trust manager when the default one rejects a chain.
 */
internal class VirtuosoX509TrustManager(
    private val mDefaultTrustManager: X509TrustManager,
    private val mClientTrustManager: X509TrustManager?
) : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            mDefaultTrustManager.checkClientTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (mClientTrustManager != null) {
                mClientTrustManager.checkClientTrusted(chain, authType)
            } else {
                throw e
            }
        }
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        try {
            mDefaultTrustManager.checkServerTrusted(chain, authType)
        } catch (e: CertificateException) {
            if (mClientTrustManager != null) {
                mClientTrustManager.checkServerTrusted(chain, authType)
            } else {
                throw e
            }
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        val defaultAcceptedIssuers = mDefaultTrustManager.acceptedIssuers
        val clientAcceptedIssuers = mClientTrustManager?.acceptedIssuers

        var acceptedIssuersCount = 0
        if (defaultAcceptedIssuers != null) {
            acceptedIssuersCount += defaultAcceptedIssuers.size
        }
        if (clientAcceptedIssuers != null) {
            acceptedIssuersCount += clientAcceptedIssuers.size
        }

        // Issuers are merged only when there is a client manager and at least one issuer in total,
        // and the client issuers come first. For example, 2 client issuers and 3 default issuers
        // give a 5-element array that starts with the 2 client ones.
        if (mClientTrustManager != null && acceptedIssuersCount > 0) {
            val allAcceptedIssues = ArrayList<X509Certificate>()
            if (clientAcceptedIssuers != null) {
                for (certificate in clientAcceptedIssuers) {
                    allAcceptedIssues.add(certificate)
                }
            }
            if (defaultAcceptedIssuers != null) {
                for (element in defaultAcceptedIssuers) {
                    allAcceptedIssues.add(element)
                }
            }
            return allAcceptedIssues.toTypedArray()
        }
        // With no client manager, or with zero issuers in total, the default manager's array is
        // returned directly. A null default array throws NullPointerException here.
        return defaultAcceptedIssuers!!
    }
}
