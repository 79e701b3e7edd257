package com.dravizo.sessioncaptain.remote

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.Collections

/**
 * Phone-held keypair for signing action messages, kept separate from [DeviceKey]. Each key's
 * user-auth gate is frozen at creation from its policy in [POLICIES].
 *
 * Rotation is two-phase: [freshFor] builds the new alias without touching the current one;
 * [swapDone] then promotes it and deletes the old key, while [swapFailed] discards it.
 */
object ActionKey {
    /** Policy name to user-auth validity in seconds; 0 means the key needs no user auth. */
    val POLICIES = mapOf("2m" to 120, "30m" to 1800, "off" to 0)

    /**
     * This alias also starts with PREFIX, so reset() deletes the legacy key along with every newer
     * one.
     */
    private const val LEGACY = "session-captain-action-v1"
    private const val PREFIX = "session-captain-action-"
    /**
     * current() returns this even when the store has no such key, and sign() then throws "no
     * action key".
     */
    private const val DEFAULT = "session-captain-action-v2"

    /** The key built by [freshFor] but not yet promoted: alias to policy. */
    private var pending: Pair<String, String>? = null

    private fun store(): KeyStore = KeyStore.getInstance("AndroidKeyStore").also { it.load(null) }

    /** The alias the prefs point at if the store still has it, else the legacy or default alias. */
    private fun current(): String {
        val ks = store()
        // A prefs alias whose key is gone from the store is ignored, so sign() falls back rather
        // than failing on a stale name.
        Link.store.actionAlias?.takeIf { ks.containsAlias(it) }?.let { return it }
        return if (ks.containsAlias(LEGACY)) LEGACY else DEFAULT
    }

    /** True while the current key is still the legacy alias. */
    fun needsSwap(): Boolean = current() == LEGACY
    fun swapPending(): Boolean = pending != null

    private fun make(alias: String, seconds: Int) {
        // Devices without StrongBox throw here, so the key is rebuilt in the regular keystore.
        try { generate(alias, strongBox = true, seconds) }
        catch (e: StrongBoxUnavailableException) { generate(alias, strongBox = false, seconds) }
    }

    /** Phase 1: discard any older pending key, build a new one for [policy] without touching the
     *  current one, and return its public key (Base64). */
    @Synchronized
    fun freshFor(policy: String): String {
        // Only one pending key is kept. An earlier unpromoted one is deleted so repeated calls
        // don't pile up keys.
        pending?.let { runCatching { store().deleteEntry(it.first) } }
        // The timestamp makes every alias distinct, so the new key never overwrites the current
        // one, e.g. "session-captain-action-30m-1700000000000".
        val alias = "$PREFIX$policy-${System.currentTimeMillis()}"
        // An unknown policy name gets 120 seconds, the same gate as "2m".
        make(alias, POLICIES[policy] ?: 120)
        pending = alias to policy
        return Base64.encodeToString(store().getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)
    }

    /** Phase 2: promote the pending key and its policy, then delete the previous key. */
    @Synchronized
    fun swapDone() {
        val (alias, policy) = pending ?: return
        // Read before the prefs change, since current() follows the prefs alias.
        val old = current()
        Link.store.actionAlias = alias
        Link.store.actionPolicy = policy
        // Skipped when old equals the new alias, so the key just promoted is never deleted.
        if (old != alias) runCatching { store().deleteEntry(old) }
        pending = null
    }

    /** Discards the half-built pending key; the current one stays untouched. */
    @Synchronized
    fun swapFailed() {
        pending?.let { runCatching { store().deleteEntry(it.first) } }
        pending = null
    }

    /** One key = its access gate, frozen at creation.
     *  [seconds] > 0: user auth required, reusable for that many seconds; otherwise no user auth. */
    private fun generate(alias: String, strongBox: Boolean, seconds: Int) {
        val b = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setIsStrongBoxBacked(strongBox)
        if (seconds > 0) {
            b.setUserAuthenticationRequired(true)
            // Enrolling a new fingerprint or face keeps the key usable.
            b.setInvalidatedByBiometricEnrollment(false)
            // API 30: Class 3 biometric OR device credential (screen lock). Older: time window only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The key can be used for this many seconds after either a strong biometric or the
                // screen lock.
                b.setUserAuthenticationParameters(seconds, KeyProperties.AUTH_BIOMETRIC_STRONG or KeyProperties.AUTH_DEVICE_CREDENTIAL)
            } else { @Suppress("DEPRECATION") b.setUserAuthenticationValidityDurationSeconds(seconds) }
        }
        KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply { initialize(b.build()); generateKeyPair() }
    }

    /** Drops every action key and builds one for the stored policy; returns its public key (Base64). */
    @Synchronized
    fun fresh(): String {
        // This clears the prefs alias and any pending key before the new one is built.
        reset()
        val policy = Link.store.actionPolicy
        val alias = "$PREFIX$policy-${System.currentTimeMillis()}"
        make(alias, POLICIES[policy] ?: 120)
        Link.store.actionAlias = alias
        return Base64.encodeToString(store().getCertificate(alias).publicKey.encoded, Base64.NO_WRAP)
    }

    fun sign(message: ByteArray): String {
        val ks = store()
        // For an auth-gated key, initSign fails when the user hasn't authenticated within the
        // key's window.
        val key = ks.getKey(current(), null) as? PrivateKey ?: throw IllegalStateException("no action key")
        val sig = Signature.getInstance("SHA256withECDSA").apply {
            initSign(key)
            update(message)
        }
        return Base64.encodeToString(sig.sign(), Base64.NO_WRAP)
    }

    /** Operator opt-out / unpair: drop every action key and forget the current alias. */
    @Synchronized
    fun reset() {
        val ks = store()
        Collections.list(ks.aliases()).filter { it.startsWith(PREFIX) }.forEach { runCatching { ks.deleteEntry(it) } }
        pending = null
        Link.store.actionAlias = null
    }

    /** The string an action signature covers. */
    fun message(nonce: String, fingerprint: String, seq: Long, body: String): ByteArray =
        ("session-captain-act-v1\n$nonce\n$fingerprint\n$seq\n$body").toByteArray()
}
