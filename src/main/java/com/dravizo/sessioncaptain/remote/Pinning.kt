/*
 * Builds an OkHttp client whose only proof of server identity is the SHA-256 of the leaf
 * certificate matching the paired fingerprint. Certificate authorities and hostnames play no part
 * in the check. The trust manager does the comparison during the handshake. The socket factory and
 * connection spec both restrict the connection to TLS 1.3, and the timeouts and ping interval are
 * set on the same builder.
 */
package com.dravizo.sessioncaptain.remote

import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.TlsVersion

object Pinning {

    /**
     * Produces lowercase hex with two characters per byte, so a 32-byte digest becomes 64
     * characters, the same shape PairInfo.parse requires.
     */
    fun sha256Hex(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes).joinToString("") { "%02x".format(it) }

    /** OkHttp client that accepts a self-signed cert iff its SHA-256 DER hash
     *  equals the paired fingerprint. Client certificates are rejected. */
    fun client(fingerprint: String): OkHttpClient {
        // Lowercasing here lets a fingerprint stored in uppercase still match the lowercase output
        // of sha256Hex.
        val want = fingerprint.lowercase()
        val tm = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                throw CertificateException("not a server")

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                // Only the first certificate in the chain is hashed. Any intermediates the server
                // sends are ignored.
                val leaf = chain.firstOrNull() ?: throw CertificateException("no certificate")
                // The hash covers the DER encoding of the whole certificate, so a server that
                // reissues its certificate fails the check even if it keeps the same key.
                val got = sha256Hex(leaf.encoded)
                // constant-time compare
                if (!MessageDigest.isEqual(
                        got.toByteArray(Charsets.UTF_8),
                        want.toByteArray(Charsets.UTF_8)
                    )
                ) {
                    throw CertificateException("This isn't the paired PC (certificate changed)")
                }
            }

            // Returning no issuers means no CA is ever advertised as acceptable, because trust
            // comes from the pin alone.
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }

        val ssl = SSLContext.getInstance("TLSv1.3").apply {
            init(null, arrayOf(tm), SecureRandom())
        }

        // RESTRICTED_TLS limits the cipher suites, and tlsVersions narrows the protocol to 1.3,
        // matching the SSLContext above.
        val spec = ConnectionSpec.Builder(ConnectionSpec.RESTRICTED_TLS)
            .tlsVersions(TlsVersion.TLS_1_3)
            .build()

        return OkHttpClient.Builder()
            .sslSocketFactory(ssl.socketFactory, tm)
            .hostnameVerifier { _, _ -> true } // identity is the pinned cert, not DNS
            .connectionSpecs(listOf(spec))
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(70, TimeUnit.SECONDS)
            .pingInterval(30, TimeUnit.SECONDS)
            .build()
    }
}
