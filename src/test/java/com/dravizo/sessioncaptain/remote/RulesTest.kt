/*
 * Checks two parsers in isolation: PairInfo.parse against hand-built pairing texts, and Updater's
 * checks of an offer against its announcement and the bytes that follow.
 */
package com.dravizo.sessioncaptain.remote

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that pairing and updates rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun text(o: JSONObject) = "qd1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())

    /**
     * The hostname is dropped and only the address kept, the fingerprint is lowercased, and a
     * missing "n" gives the name "PC".
     */
    @Test fun pairingTextKeepsOnlyWhatItCanUse() {
        val good = JSONObject().put("h", JSONArray(listOf("pc.local", "127.0.0.1"))).put("p", 8443)
            .put("f", "AB".repeat(32)).put("c", "123456")
        val info = PairInfo.parse(text(good))!!
        assertEquals(listOf("127.0.0.1"), info.hosts)
        assertEquals("ab".repeat(32), info.fingerprint)
        assertEquals("PC", info.name)
        fun with(k: String, v: Any) = PairInfo.parse(text(JSONObject(good.toString()).put(k, v)))
        // Each of these is rejected as a whole: no usable host, port 65536, a 62-digit
        // fingerprint, no code, or another prefix.
        assertNull(with("h", JSONArray(listOf("pc.local"))))
        assertNull(with("p", 65536))
        assertNull(with("f", "ab".repeat(31)))
        assertNull(PairInfo.parse(text(JSONObject(good.toString()).apply { remove("c") })))
        assertNull(PairInfo.parse("qd2:" + text(good).substring(4)))
    }

    @Test fun updaterTakesOnlyWhatMatchesItsAnnouncement() {
        val offer = JSONObject().put("versionCode", Updater.currentCode() + 1).put("versionName", "next")
            .put("size", 4).put("sha256", "0".repeat(64))
        assertTrue(Updater.wants(offer))
        assertFalse(Updater.wants(JSONObject().put("versionCode", Updater.currentCode())))
        // A sha256 that isn't 64 hex digits makes the whole offer unusable.
        Updater.begin(JSONObject(offer.toString()).put("sha256", "0"))
        assertEquals("The PC offered an update this phone can't use.", Updater.error)

        Updater.begin(offer)
        assertEquals(Updater.State.DOWNLOADING, Updater.state)
        assertFalse(Updater.wants(offer))
        // Five bytes against an announced size of 4 fails the download at once.
        Updater.chunk(ByteArray(5))
        assertEquals(Updater.State.FAILED, Updater.state)
        assertEquals("The update was bigger than announced.", Updater.error)

        Updater.retry()
        assertEquals(Updater.State.IDLE, Updater.state)
    }
}
