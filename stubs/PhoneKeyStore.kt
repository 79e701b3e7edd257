// Stand-in for the phone's hardware keystore, which Robolectric lacks: a java.security.Provider
// named "AndroidKeyStore" with a KeyStore and an EC KeyPairGenerator taking KeyGenParameterSpec,
// keys held in memory, acting as a phone without StrongBox. Tests and the phone's start register
// it; the app's code never does.
package stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.StrongBoxUnavailableException
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class PhoneKeyStore : Provider("AndroidKeyStore", "1.0", "in-memory phone keystore stand-in") {
    private val pairs = Collections.synchronizedMap(LinkedHashMap<String, KeyPair>())

    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store(pairs)
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Generator(pairs)
        })
    }

    /** The key's certificate: only its public key is read. */
    class Cert(private val key: PublicKey) : Certificate("X.509") {
        /**
         * Gives the bare public key's encoding instead of a DER X.509 certificate, unlike the
         * phone's keystore, which returns a real certificate.
         */
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "Cert($key)"
        override fun getPublicKey(): PublicKey = key
    }

    class Store(private val keys: MutableMap<String, KeyPair>) : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.private
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = keys[alias]?.let { Cert(it.public) }
        /**
         * Always null here; the phone's keystore reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("keys are made by the KeyPairGenerator")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(synchronized(keys) { keys.keys.toList() })
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator(private val keys: MutableMap<String, KeyPair>) : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw UnsupportedOperationException("takes a KeyGenParameterSpec")

        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            val s = params as KeyGenParameterSpec
            if (s.isStrongBoxBacked) throw StrongBoxUnavailableException()
            spec = s
        }

        override fun generateKeyPair(): KeyPair {
            val s = spec ?: throw IllegalStateException("not initialized")
            val pair = KeyPairGenerator.getInstance("EC").apply {
                // Only the curve from the spec is used; purposes, digests and user-authentication
                // settings are dropped, so the keys work for anything, unlike the phone's
                // keystore, which enforces them.
                initialize(s.algorithmParameterSpec)
            }.generateKeyPair()
            keys[s.keystoreAlias] = pair
            return pair
        }
    }

    companion object {
        /** Puts a new, empty keystore in place of any earlier one. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(PhoneKeyStore())
        }
    }
}
