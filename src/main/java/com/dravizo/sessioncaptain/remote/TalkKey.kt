/*
 * Holds one P-256 signing key under a fixed alias in the Android Keystore. fresh replaces that key
 * and returns the Base64 public key for the peer to record. message builds the exact bytes to
 * sign, and sign signs them with the stored private key. sign throws if fresh has never run or
 * reset has deleted the key.
 */
package com.dravizo.sessioncaptain.remote

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Android Keystore-backed P-256 signing key. The private key stays in the
 * keystore; only the encoded public key is exported.
 */
object TalkKey {
    /**
     * The alias also begins every signed message, which ties each signature to this key purpose.
     */
    private const val ALIAS = "session-captain-talk-v1"

    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Synchronized so that two concurrent calls cannot interleave their delete and generate steps;
     * sign is not synchronized.
     */
    @Synchronized
    fun fresh(): String {
        // The old entry is deleted first, so a signature made after this point can only come from
        // the new key.
        reset()
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .build()
        KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore").apply {
            initialize(spec)
        }.generateKeyPair()
        // The public key is read from the certificate the keystore creates for the new key pair.
        // Its encoded form is X.509 SubjectPublicKeyInfo.
        val public = store().getCertificate(ALIAS).publicKey.encoded
        return Base64.encodeToString(public, Base64.NO_WRAP)
    }

    fun sign(message: ByteArray): String {
        val key = store().getKey(ALIAS, null) as? PrivateKey
            ?: throw IllegalStateException("no talk key")
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(key)
        signature.update(message)
        return Base64.encodeToString(signature.sign(), Base64.NO_WRAP)
    }

    /** Delete the current key, ignoring any failure. */
    fun reset() = try { store().deleteEntry(ALIAS) } catch (_: Throwable) {}

    /**
     * The fields are joined with newlines. For example, nonce "N", fingerprint "F", seq 7 and body
     * "x" become "session-captain-talk-v1\nN\nF\n7\nx" encoded as UTF-8.
     */
    fun message(nonce: String, fingerprint: String, seq: Long, body: String): ByteArray =
        ("$ALIAS\n$nonce\n$fingerprint\n$seq\n$body").toByteArray(Charsets.UTF_8)
}
