/*
 * Wraps an ActivityController so that tests act on MainActivity through what is shown. views()
 * collects the visible view tree and text() renders it; type and tap find widgets by hint and by
 * label prefix; until and shows poll a condition. Because the link answers on other threads, each
 * wait mixes real sleeps with running the main looper.
 */
package com.dravizo.sessioncaptain.remote

import android.os.Looper
import java.time.Duration
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.Pc

/** Drives MainActivity as a user would: reads its visible text, types by hint and taps by label. */
class Screen(val controller: ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()) {
    val activity: MainActivity get() = controller.get()

    /**
     * A view that isn't VISIBLE hides its whole subtree, so widgets inside a GONE box count as
     * absent.
     */
    fun views(v: View = activity.window.decorView): List<View> =
        if (v.visibility != View.VISIBLE) emptyList()
        else listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** The visible screen as text: fields as [hint: text], buttons as (label), boxes as [x] label. */
    fun text() = views().filterIsInstance<TextView>().joinToString("\n") {
        when (it) {
            is EditText -> "[${it.hint}: ${it.text}]"
            is CheckBox -> "[${if (it.isChecked) "x" else " "}] ${it.text}"
            is Button -> "(${it.text})"
            else -> it.text
        }
    }

    fun type(hint: String, text: String) =
        views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    fun tap(label: String) {
        // Takes the first button whose label starts with the text, so "Reply" would also match a
        // "Reply lock" button that comes earlier; check fails when no click listener ran.
        check(views().filterIsInstance<Button>().first { it.text.startsWith(label) }.performClick())
        idle()
    }

    /**
     * Polls for up to ten seconds of real time; each round moves the looper's clock 100 ms, far
     * faster than the 10 ms sleep, so backoff timers fire quickly.
     */
    fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen:\n${text()}" }
            idle()
            Thread.sleep(10)
        }
    }

    fun shows(s: String) = until("\"$s\"") { s in text() }

    /** Pairs with [pc] through the pairing text, as J1 does. */
    fun pair(pc: Pc): Screen {
        type("Pairing text", pc.newCode())
        tap("Pair")
        until("online") { Link.phase == Link.Phase.ONLINE }
        return this
    }

    companion object {
        /** Runs what is due on the main thread, letting 100 ms of its clock pass for retries. */
        fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}
