/*
 * Every public entry point except reset and authMessage calls ensure first, so the keypair under
 * one fixed alias is created lazily on first use and reused afterwards. Deleting it with reset
 * makes the next publicKey or sign call create a new keypair, so the PC would then see a different
 * public key.
 */
package com.dravizo.sessioncaptain.remote

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * The phone's pairing identity: an ECDSA keypair in the Android Keystore (StrongBox-backed where
 * available), used to sign the link's auth challenges.
 */
object DeviceKey {
    private const val ALIAS = "session-captain-link-v1"

    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    /**
     * Synchronized so that check and creation run under one lock, and two threads that both find
     * the alias missing cannot both generate it.
     */
    @Synchronized
    fun ensure() {
        if (store().containsAlias(ALIAS)) return
        try {
            // StrongBox is tried first; on devices without it, generation throws
            // StrongBoxUnavailableException and the key is made in the regular keystore instead.
            generate(strongBox = true)
        } catch (e: StrongBoxUnavailableException) {
            generate(strongBox = false)
        }
    }

    private fun generate(strongBox: Boolean) {
        // The key is P-256 and limited to SHA-256 digests, matching the SHA256withECDSA signer in
        // sign. No user-auth requirement is set, so signing needs no unlock.
        val spec = KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setIsStrongBoxBacked(strongBox)
            .build()
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    /** Base64 of the X.509-encoded public key. */
    fun publicKey(): String {
        ensure()
        return b64(store().getCertificate(ALIAS).publicKey.encoded)
    }

    fun sign(message: ByteArray): String {
        ensure()
        val key = store().getKey(ALIAS, null) as PrivateKey
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(message)
        }
        return b64(sig.sign())
    }

    fun reset() {
        // Failures are swallowed, so resetting when no key exists does nothing.
        runCatching { store().deleteEntry(ALIAS) }
    }

    /** The challenged string, domain-separated by its prefix. */
    fun authMessage(nonce: String, fingerprint: String): ByteArray =
        "session-captain-auth-v1\n$nonce\n$fingerprint".toByteArray()

    /**
     * NO_WRAP keeps the output on one line, with no newline characters.
     */
    private fun b64(bytes: ByteArray) = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
