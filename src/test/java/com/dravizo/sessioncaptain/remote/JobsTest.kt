/*
 * Runs each job of the app end to end. A Robolectric MainActivity is driven through Screen and
 * talks over a real TLS WebSocket to an in-process Pc. Each test then checks the visible text,
 * Link's stored state and what the Pc recorded. Link and its store are shared static state, so
 * tearDown unpairs and shuts down every Pc the test started. Waits poll while idling the main
 * looper, because the socket work runs on other threads.
 */
package com.dravizo.sessioncaptain.remote

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.pm.PackageInstaller
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.File
import java.time.Duration
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.Installer
import stubs.Pc
import stubs.PhoneKeyStore

/** One test a job of the app, driven through its screen against the PC stand-in. */
@RunWith(RobolectricTestRunner::class)
class JobsTest {
    /**
     * Every Pc a test starts is recorded here so that tearDown can shut it down.
     */
    private val pcs = mutableListOf<Pc>()
    private var screen: Screen? = null
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The Pc serves two sessions: "build" with id a and "deploy" with id b.
     */
    private fun pc(apk: File? = null) = Pc("Desk", listOf("build", "deploy"), apk).start().also { pcs += it }
    private fun screen() = Screen().also { screen = it }
    /**
     * Waiting for the session list means the PC's first "state" has arrived before the test goes
     * on.
     */
    private fun paired(pc: Pc) = screen().pair(pc).also { it.shows("build (waiting)") }

    private fun say(s: Screen, button: String, text: String) {
        s.type("Message", text)
        s.tap(button)
    }

    @Before fun keystore() = PhoneKeyStore.install()

    @After fun tearDown() {
        // Unpairing first resets Link's store, which the next test would otherwise inherit.
        Link.unpair()
        screen?.controller?.pause()?.stop()?.destroy()
        pcs.forEach { it.shutdown() }
    }

    @Test fun j1PairsFromThePairingText() {
        val pc = pc()
        val s = screen()
        assertTrue(app is RemoteApp)
        assertEquals(R.style.Theme_CaptainRemote, app.packageManager.getActivityInfo(s.activity.componentName, 0).themeResource)
        // The hosts are tried in turn: nothing listens on the first.
        val text = pc.newCode()
        // A pairing text is "qd1:" followed by URL-safe base64 JSON; substring(4) drops the prefix
        // so the host list can be replaced with one whose first entry is unreachable.
        val o = JSONObject(String(Base64.getUrlDecoder().decode(text.substring(4))))
            .put("h", JSONArray(listOf("127.0.0.2", "127.0.0.1")))
        s.type("Pairing text", "qd1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray()))
        s.tap("Pair")
        s.shows("online · Desk")
        assertTrue(Link.store.paired)
        // The host that answered is stored first.
        assertEquals(listOf("127.0.0.1", "127.0.0.2"), Link.store.hosts)
        assertEquals(1, pc.devices.size)
    }

    @Test fun j1RefusesBadTextAndShowsThePcsErrors() {
        val pc = pc()
        val s = screen()
        s.type("Pairing text", "hello")
        s.tap("Pair")
        s.shows("That isn't a pairing text.")
        assertEquals(Link.Phase.UNPAIRED, Link.phase)

        // The second newCode replaces the first, so the older text carries a code the PC no longer
        // accepts.
        val old = pc.newCode()
        pc.newCode()
        s.type("Pairing text", old)
        s.tap("Pair")
        s.shows("That pairing code has expired. Show a new one on the PC.")

        // Another PC's certificate under this fingerprint.
        val other = pc()
        // The other PC's port and code, with this PC's fingerprint; the certificate the phone
        // meets doesn't hash to it.
        val o = JSONObject(String(Base64.getUrlDecoder().decode(other.newCode().substring(4)))).put("f", pc.fingerprint)
        s.type("Pairing text", "qd1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray()))
        s.tap("Pair")
        s.shows("certificate changed")

        // The text is valid, but nothing listens once the PC is shut down.
        val text = pc.newCode()
        pc.shutdown()
        s.type("Pairing text", text)
        s.tap("Pair")
        s.shows("Couldn't reach the PC")
        assertFalse(Link.store.paired)
    }

    @Test fun j2ReconnectsToTheSavedPcAndUnpairsWhenItForgets() {
        val pc = pc()
        val s = paired(pc)
        // Pairing leaves Stay connected on, as j3 shows; turning it off lets stopping the screen
        // drop the link.
        s.tap("Stay connected")
        s.controller.pause().stop()
        assertEquals(Link.Phase.OFFLINE, Link.phase)
        s.controller.restart().resume()
        s.until("online again") { Link.phase == Link.Phase.ONLINE }
        // The PC closes the link with a close frame: the phone answers it and connects again.
        pc.close()
        s.until("the link to drop") { Link.phase != Link.Phase.ONLINE }
        s.until("online after the close") { Link.phase == Link.Phase.ONLINE }

        s.controller.pause().stop()
        // Nothing is connected while the screen is stopped, so the PC first learns of the phone
        // again at its next auth and answers "unknown-device".
        pc.forget()
        s.controller.restart().resume()
        s.shows("This phone was unpaired on the PC. Pair it again to reconnect.")
        assertFalse(Link.store.paired)
        s.until("the pair screen") { "Pairing text" in s.views().map { (it as? android.widget.EditText)?.hint } }
    }

    @Test fun j2KeepsTryingWithBackoffWhenThePcIsGone() {
        val pc = pc()
        paired(pc)
        val main = shadowOf(android.os.Looper.getMainLooper())
        // Uses idle() rather than Screen.idle, which would move the clock 100 ms and step past the
        // exact retry moment being checked.
        fun waitFor(phase: Link.Phase) {
            val end = System.currentTimeMillis() + 10_000
            while (Link.phase != phase) { check(System.currentTimeMillis() < end) { "no $phase" }; main.idle(); Thread.sleep(10) }
        }
        pc.shutdown()
        waitFor(Link.Phase.OFFLINE)
        // The looper's clock checks each retry to the millisecond: still offline at 1999 ms and
        // connecting at 2000 ms, then the same at 4000 ms.
        for (backoff in listOf(2000L, 4000L)) {
            main.idleFor(Duration.ofMillis(backoff - 1))
            assertEquals(Link.Phase.OFFLINE, Link.phase)
            main.idleFor(Duration.ofMillis(1))
            assertEquals(Link.Phase.CONNECTING, Link.phase)
            waitFor(Link.Phase.OFFLINE)
        }
    }

    @Test fun j3StaysConnectedInTheBackground() {
        val s = paired(pc())
        // The service was started while pairing, because Stay connected is on.
        val started = shadowOf(app).nextStartedService
        assertEquals(LinkService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(LinkService::class.java, started).create().startCommand(0, 1)
        val ongoing = shadowOf(service.get()).lastForegroundNotification
        assertEquals("Connected to Desk", ongoing.extras.getString("android.text"))

        // Stopping the link while the service runs rewrites the ongoing notification in place,
        // under the same id.
        Link.stop()
        val nm = app.getSystemService(NotificationManager::class.java)
        val refreshed = shadowOf(nm).getNotification(Notifier.ONGOING_ID)
        assertEquals("Waiting for Desk (home network or VPN)", refreshed.extras.getString("android.text"))
        service.destroy()

        s.tap("Stay connected")
        assertFalse(Link.store.stayConnected)
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        s.shows("Stay connected off")
    }

    @Test fun j4ShowsSessionsAndLiveViewsOne() {
        val pc = pc()
        val s = paired(pc)
        s.tap("deploy")
        s.until("the chat") { s.views().any { it is android.widget.TextView && it.text == "deploy" } }
        s.tap("Close")
        // The closed chat box is GONE, so Screen.text() no longer lists its buttons.
        assertFalse("Close" in s.text())
        s.tap("build")
        // The open chat is opened again after a reconnect.
        Link.stop()
        // synchronized because the Pc's socket threads lock on the Pc; the line is added while the
        // phone is offline, so only reopening the chat after Link.start shows it.
        synchronized(pc) { pc.sessions[0].lines += "compiling" }
        Link.start()
        s.shows("build\ncompiling")
    }

    @Test fun j5RepliesToASession() {
        val pc = pc()
        val s = paired(pc)
        s.tap("build")
        say(s, "Reply", "ship it")
        s.shows("Reply: done")
        assertEquals(listOf("ship it"), pc.sessions[0].lines)
        // The PC pushes the updated chat to every connection that has this session open.
        s.shows("build\nship it")
    }

    @Test fun j5SwapsALegacyActionKeyOnTheNextReply() {
        val pc = pc()
        val s = paired(pc)
        // A key under the older alias, which the PC is made to hold as the device's action key, so
        // that needsSwap reports true.
        val legacy = KeyPairGenerator.getInstance("EC", "AndroidKeyStore").apply {
            initialize(KeyGenParameterSpec.Builder("session-captain-action-v1", KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1")).build())
        }.generateKeyPair()
        Link.store.actionAlias = null
        synchronized(pc) { pc.devices.values.single().actionKey = legacy.public }
        assertTrue(ActionKey.needsSwap())

        s.tap("build")
        say(s, "Reply", "one")
        s.shows("Reply: done")
        // The swap goes to the PC as a "rekey" act signed with the legacy key; the second reply
        // has to verify against the new one.
        s.until("the swap") { !ActionKey.needsSwap() }
        say(s, "Reply", "two")
        // "Reply: done" is already on screen from the first reply, so the PC's lines confirm that
        // the second one landed.
        s.until("the second reply") { s.text().contains("Reply: done") && pc.sessions[0].lines == listOf("one", "two") }
    }

    @Test fun j6TalksToASession() {
        val pc = pc()
        val s = paired(pc)
        s.tap("deploy")
        say(s, "Talk", "roll back")
        s.shows("Talk: done")
        // deploy is sessions[1], so talk lands there.
        assertEquals(listOf("roll back"), pc.sessions[1].lines)
    }

    @Test fun j7ChangesTheReplyLock() {
        val pc = pc()
        val s = paired(pc)
        s.tap("Reply lock 30m")
        s.shows("Reply lock 30m: done")
        s.shows("Reply lock 30m")
        assertEquals("30m", Link.store.actionPolicy)

        // With the gate off the PC refuses every act, including policy changes, so the stored
        // policy stays 30m.
        pc.gate(false)
        s.shows("replies off")
        s.tap("Reply lock off")
        s.shows("Reply lock off: refused by the PC")
        assertEquals("30m", Link.store.actionPolicy)
        pc.gate(true)
        s.tap("build")
        say(s, "Reply", "still signed")
        s.shows("Reply: done")
    }

    @Test fun j8FollowsThePcsActionGate() {
        val pc = pc()
        val s = paired(pc)
        s.shows("replies on")
        pc.gate(false)
        s.shows("replies off")
        s.tap("build")
        say(s, "Reply", "no")
        s.shows("Reply: refused by the PC")
        pc.gate(true)
        s.shows("replies on")

        // A key the phone doesn't hold makes the PC fail the next signature check; the phone stays
        // paired but reports that replies are off.
        val stranger = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        synchronized(pc) { pc.devices.values.single().actionKey = stranger.public }
        say(s, "Reply", "yes")
        s.shows("Replies need a fresh pairing (the phone's screen lock changed).")
        s.shows("replies off")
        assertTrue(Link.store.paired)
    }

    @Test fun j9AlertsWhileHiddenOpenTheirSession() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val pc = pc()
        val s = paired(pc)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        pc.alert("a", "build done", "All green")
        // Gives the socket thread time to deliver the alert before the looper runs, so the absence
        // of a notification means something.
        Thread.sleep(300)
        Screen.idle()
        assertTrue(nm.allNotifications.none { it.extras.getString("android.title") == "build done" })

        // The link stays up in the background because Stay connected is on.
        s.controller.pause().stop()
        pc.alert("a", "build done", "All green")
        s.until("the notification") { nm.allNotifications.any { it.extras.getString("android.title") == "build done" } }
        val tap = shadowOf(nm.allNotifications.first { it.extras.getString("android.title") == "build done" }.contentIntent).savedIntent
        assertEquals("a", tap.getStringExtra("session"))
        // Delivered through onNewIntent, which opens session a, whose title is "build".
        s.controller.newIntent(tap).restart().resume()
        s.until("the chat") { s.views().any { it is android.widget.TextView && it.text == "build" } }
    }

    @Test fun j10InstallsAnUpdateFromThePc() {
        val pc = pc(File("target/update.apk"))
        // The PC corrupts one byte in the middle of the file, so the download fails its SHA-256
        // check.
        pc.damage = true
        val s = paired(pc)
        s.shows("The update didn't arrive intact. It will be fetched again.")
        pc.damage = false
        s.tap("Retry update")
        s.until("the install") { Updater.state == Updater.State.INSTALLING }
        s.shows("update installing 2.0")
        // The package installer's result is handed over only here, which moves Updater back to
        // IDLE.
        assertTrue(Installer.finish(PackageInstaller.STATUS_SUCCESS))
        s.until("the installer's result") { Updater.state == Updater.State.IDLE }
        s.shows("update idle")
    }

    @Test fun j11UnpairsFromThePhone() {
        val pc = pc()
        val s = paired(pc)
        s.tap("Unpair")
        // Unpair reaches the PC as a "forget", and the PC drops the device.
        s.until("the PC to forget") { synchronized(pc) { pc.devices.isEmpty() } }
        assertFalse(Link.store.paired)
        assertEquals(LinkService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        s.shows("unpaired")
        assertTrue(s.views().any { it is android.widget.EditText && it.hint == "Pairing text" })
    }

    @Test fun j12LocksTheAppAndShowsTheSettings() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The device must be secure before the screen is built, because onCreate decides whether
        // to ask then.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val s = screen()
        val ask = shadowOf(s.activity).nextStartedActivityForResult
        assertEquals(KeyguardManager::class.java.getField("ACTION_CONFIRM_DEVICE_CREDENTIAL").get(null), ask.intent.action)
        // Cancelling the confirmation has to finish the activity.
        shadowOf(s.activity).receiveResult(ask.intent, Activity.RESULT_CANCELED, null)
        assertTrue(s.activity.isFinishing)

        s.controller.pause().stop().destroy()
        // With the setting off, the next screen must not ask for the lock.
        Link.store.lockApp = false
        val s2 = screen().pair(pc())
        assertEquals(null, shadowOf(s2.activity).nextStartedActivityForResult)
        s2.shows("Lock app off")
        s2.tap("Lock app")
        s2.shows("Lock app on")
    }
}
