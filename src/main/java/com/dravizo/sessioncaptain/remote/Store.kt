/*
 * Keeps the pairing record and a few app settings in a private SharedPreferences file. Getters
 * read on every access and setters use apply, so writes are asynchronous. save, preferHost and
 * clear work together on the pairing keys, while the settings keys survive clear.
 */
package com.dravizo.sessioncaptain.remote

import android.content.Context
import android.content.SharedPreferences

/** Paired device + local prefs. */
class Store(context: Context) {
    private val prefs =
        context.getSharedPreferences("link", Context.MODE_PRIVATE)

    /**
     * Both the device id and the fingerprint must be present. Port and hosts alone do not count as
     * paired.
     */
    val paired: Boolean get() = deviceId != null && fingerprint != null
    val deviceId: String? get() = prefs.getString("device", null)
    val fingerprint: String? get() = prefs.getString("fp", null)
    val pcName: String get() = prefs.getString("pc", "PC") ?: "PC"
    /**
     * Returns 0 when nothing is saved, which is outside the 1..65535 range that PairInfo.parse
     * accepts.
     */
    val port: Int get() = prefs.getInt("port", 0)
    /**
     * Hosts are stored as one comma-joined string. An empty value splits to [""], which the blank
     * filter turns into an empty list.
     */
    val hosts: List<String>
        get() = prefs.getString("hosts", "")!!.split(',').filter { it.isNotBlank() }

    var stayConnected: Boolean
        get() = prefs.getBoolean("stay", true)
        set(v) = prefs.edit().putBoolean("stay", v).apply()

    /** Defaults on. */
    var lockApp: Boolean
        get() = prefs.getBoolean("lock", true)
        set(v) = prefs.edit().putBoolean("lock", v).apply()

    /** Preferred action-key entry name; null means not chosen yet. */
    var actionAlias: String?
        get() = prefs.getString("akAlias", null)
        set(v) {
            val editor = prefs.edit()
            // Removing the key on null makes the getter report "not chosen yet" again instead of
            // storing an empty string.
            if (v == null) editor.remove("akAlias") else editor.putString("akAlias", v)
            editor.apply()
        }

    /** Action-key policy; defaults to "2m". */
    var actionPolicy: String
        get() = prefs.getString("akPolicy", "2m") ?: "2m"
        set(v) = prefs.edit().putString("akPolicy", v).apply()

    /**
     * The PC name is cut to 40 characters, the same limit parse applies to the "n" field.
     */
    fun save(info: PairInfo, deviceId: String, pcName: String) =
        prefs.edit()
            .putString("device", deviceId)
            .putString("fp", info.fingerprint)
            .putString("pc", pcName.take(40))
            .putInt("port", info.port)
            .putString("hosts", info.hosts.joinToString(","))
            .apply()

    /** Move a known host to the front of the saved list. */
    fun preferHost(host: String) {
        val list = hosts
        // Does nothing when the host is already first or was never saved, so unknown hosts cannot
        // be added this way.
        if (list.firstOrNull() == host || host !in list) return
        // With the saved list [a,b,c], preferHost("c") writes "c,a,b".
        prefs.edit().putString("hosts", (listOf(host) + (list - host)).joinToString(",")).apply()
    }

    /**
     * Only the pairing keys are removed. The stay, lock, akAlias and akPolicy settings keep their
     * values.
     */
    fun clear() =
        prefs.edit().remove("device").remove("fp").remove("pc").remove("port")
            .remove("hosts").apply()
}
