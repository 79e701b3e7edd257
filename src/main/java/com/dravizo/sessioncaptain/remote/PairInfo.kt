/*
 * Turns a pasted or scanned pairing text into a PairInfo, returning null for anything malformed
 * rather than throwing. The text must start with "qd1:", and the rest is URL-safe base64 of a JSON
 * object. The fields are then checked so that only usable hosts, a well-formed fingerprint and a
 * valid port reach the caller.
 */
package com.dravizo.sessioncaptain.remote

import android.util.Base64
import org.json.JSONObject

/** Reads a qd1: pairing chip — URL-safe base64 of
 *  {"h":[ips],"p":port,"f":"sha256 fp","c":"code","n":"pc name"}. */
data class PairInfo(
    val hosts: List<String>,
    val port: Int,
    val fingerprint: String,
    val code: String,
    val name: String
) {
    companion object {
        private val HEX64 = Regex("^[0-9a-f]{64}$")
        private val IPV4 = Regex("^\\d{1,3}(\\.\\d{1,3}){3}$")

        /** Pairing text → PairInfo, or null. */
        fun parse(text: String): PairInfo? = runCatching {
            // Kotlin inlines runCatching, so this return exits parse itself with null.
            if (!text.startsWith("qd1:")) return null
            val raw = text.substring(4)
            val json = String(
                Base64.decode(raw, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
            )
            val o = JSONObject(json)
            // keep only IPv4 addresses
            val harr = o.getJSONArray("h")
            val hosts = (0 until harr.length()).map { harr.getString(it) }
                .filter { IPV4.matches(it) }
            val fp = o.getString("f").lowercase()
            val port = o.getInt("p")
            // A missing "h", "f", "p" or "c" key makes JSONObject throw, and runCatching turns
            // that into null as well.
            if (hosts.isEmpty() || !HEX64.matches(fp) || port !in 1..65535) return null
            PairInfo(
                hosts,
                port,
                fp,
                o.getString("c"),
                o.optString("n", "PC").take(40)
            )
        }.getOrNull()
    }
}
