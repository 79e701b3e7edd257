package com.dravizo.sessioncaptain.remote

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Pc
import stubs.PhoneKeyStore

@RunWith(RobolectricTestRunner::class)
class JobsTest {
    private val pcs = mutableListOf<Pc>()
    private var screen: Screen? = null

    private fun pc(vararg titles: String) = Pc("Desk", titles.toList()).start().also { pcs += it }
    private fun screen() = Screen().also { screen = it }

    @Before fun keystore() = PhoneKeyStore.install()

    @After fun tearDown() {
        Link.unpair()
        screen?.controller?.pause()?.stop()?.destroy()
        pcs.forEach { it.shutdown() }
    }

    @Test fun j1PairsFromThePairingText() {
        val pc = pc("build")
        val s = screen()
        s.type("Pairing text", "hello")
        s.tap("Pair")
        s.shows("That isn't a pairing text.")
        assertEquals(Link.Phase.UNPAIRED, Link.phase)

        s.pair(pc)
        s.shows("online · Desk")
        assertTrue(Link.store.paired)
        assertEquals(listOf("127.0.0.1"), Link.store.hosts)
        assertEquals(1, pc.devices.size)
    }
}
