/*
 * Builds a single screen in code and keeps it in step with the JSON strings that Link hands to one
 * listener. onStart adds the listener, repaints from Link.statusJson() and Link.lastState, then
 * starts the link. onStop removes the listener and stops the link unless Stay connected is on.
 * show() routes each message by its "t": "link" switches between the pairing and paired boxes,
 * "state" rebuilds the session buttons, "chat" fills the open session's text and "acted" reports
 * how an act ended. Replies, talks and reply-lock changes go out through signed(), which files
 * each one under a fresh ref until its "acted" arrives, and sends it again after a screen-lock
 * confirmation.
 */
package com.dravizo.sessioncaptain.remote

import android.app.Activity
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.security.keystore.UserNotAuthenticatedException
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import org.json.JSONObject

/**
 * The app's one screen, its views built in code: the pairing text while unpaired; the PC's
 * sessions, the open session's chat, replies and settings while paired. It follows [Link] through
 * a listener while started.
 */
class MainActivity : Activity() {
    private lateinit var status: TextView
    private lateinit var note: TextView
    private lateinit var pairBox: LinearLayout
    private lateinit var pairText: EditText
    private lateinit var pairedBox: LinearLayout
    private lateinit var sessions: LinearLayout
    private lateinit var chatBox: LinearLayout
    private lateinit var chat: TextView
    private lateinit var message: EditText
    private lateinit var stay: CheckBox
    private lateinit var lock: CheckBox
    private lateinit var retry: Button

    /**
     * Id of the session whose chat box is shown, or null; show() drops "chat" messages for any
     * other id.
     */
    private var openId: String? = null
    /**
     * Session titles by id from "state" messages, used as the chat's first line; entries are added
     * or overwritten but never removed.
     */
    private val titles = HashMap<String, String>()
    /**
     * Counter behind the "ui-N" refs; it belongs to this instance, so a recreated screen starts
     * again at ui-1 with an empty refs map.
     */
    private var refSeq = 0
    // What each act in flight was, by its ref, shown when its `acted` comes back.
    private val refs = HashMap<String, String>()
    // The signed act to send again once the screen lock is confirmed.
    private var again: (() -> Unit)? = null
    /**
     * Held as one instance so that onStop passes removeListener the very object that onStart
     * added.
     */
    private val listener: (String) -> Unit = { show(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The root column has no parent until the ScrollView takes it at setContentView; the
        // padding is in pixels.
        val root = column(null).apply { setPadding(32, 32, 32, 32) }
        status = text(root)
        note = text(root)
        // showStatus makes this visible only while the status's "update" field is "failed".
        retry = button(root, "Retry update") { Updater.retry() }
        pairBox = column(root)
        pairText = field(pairBox, "Pairing text")
        button(pairBox, "Pair") { pair() }
        pairedBox = column(root)
        sessions = column(pairedBox)
        chatBox = column(pairedBox)
        chat = text(chatBox)
        message = field(chatBox, "Message")
        button(chatBox, "Reply") { reply(talk = false) }
        button(chatBox, "Talk") { reply(talk = true) }
        button(chatBox, "Close") { closeSession() }
        // The new checked value is stored before the service is started or stopped and before Link
        // is told of the change.
        stay = check(pairedBox, "Stay connected") {
            Link.store.stayConnected = it
            if (it) LinkService.startIfWanted(this) else LinkService.stop(this)
            Link.updateChanged()
        }
        lock = check(pairedBox, "Lock app") { Link.store.lockApp = it; Link.updateChanged() }
        // One button per policy key; for a key such as 30m the label "Reply lock 30m" is also the
        // note's prefix, giving "Reply lock 30m: done" when the PC accepts.
        ActionKey.POLICIES.keys.forEach { p ->
            button(pairedBox, "Reply lock $p") { signed("Reply lock $p") { ref -> Link.changePolicy(p, ref) } }
        }
        button(pairedBox, "Unpair") { Link.unpair() }
        chatBox.visibility = View.GONE
        setContentView(ScrollView(this).apply { addView(root) })

        // Runs only on a fresh start, so a screen recreated after a configuration change asks for
        // neither the lock nor the permission again.
        if (savedInstanceState == null) {
            // The lock is asked for only when the setting is on and the device has a secure lock;
            // a cancelled prompt finishes the activity in onActivityResult.
            if (Link.store.lockApp && getSystemService(KeyguardManager::class.java).isDeviceSecure) {
                confirmLock(REQ_UNLOCK)
            }
            // POST_NOTIFICATIONS is a runtime permission from API 33 on; older versions have
            // nothing to request.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
        }
        // A launch intent with a "session" extra, such as a notification tap carries, opens that
        // session's chat directly.
        intent.getStringExtra("session")?.let(::openSession)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        intent.getStringExtra("session")?.let(::openSession)
    }

    override fun onStart() {
        super.onStart()
        // The listener goes in before the cached status and state are replayed and before
        // Link.start, so the screen gets messages from the new connection.
        Link.addListener(listener)
        show(Link.statusJson())
        Link.lastState?.let(::show)
        Link.start()
        LinkService.startIfWanted(this)
    }

    override fun onResume() {
        super.onResume()
        // JobsTest j9 expects an alert that arrives while the screen is resumed to post no
        // notification.
        Link.uiVisible = true
        // A READY update waits for the visible screen.
        Updater.install()
    }

    override fun onPause() {
        Link.uiVisible = false
        super.onPause()
    }

    override fun onStop() {
        Link.removeListener(listener)
        // With Stay connected on, the link outlives the screen; j3 and j9 depend on this.
        if (!Link.store.stayConnected) Link.stop()
        super.onStop()
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Any result other than RESULT_OK, including backing out, closes the locked screen.
            REQ_UNLOCK -> if (resultCode != RESULT_OK) finish()
            // again is cleared before it runs, so a retry that meets the lapsed window again can
            // store itself anew; on a cancel the act is dropped.
            REQ_SIGN -> { val a = again; again = null; if (resultCode == RESULT_OK) a?.invoke() }
        }
    }

    private fun pair() {
        val info = PairInfo.parse(pairText.text.toString().trim())
        if (info == null) { note.text = "That isn't a pairing text."; return }
        note.text = ""
        // The outcome shows up later through "link" status messages, not here.
        Link.pair(info)
    }

    private fun openSession(id: String) {
        openId = id
        // The header is the known title, or the raw id for a session not in titles; the lines fill
        // in when a matching "chat" message arrives.
        chat.text = titles[id] ?: id
        chatBox.visibility = View.VISIBLE
        Link.send(JSONObject().put("t", "open").put("id", id).toString())
    }

    private fun closeSession() {
        // The close message carries no id, and openId is dropped at once without waiting for an
        // answer.
        Link.send("""{"t":"close"}""")
        openId = null
        chatBox.visibility = View.GONE
    }

    private fun reply(talk: Boolean) {
        // Nothing is sent without an open session or with blank text; for example, Reply with
        // "ship it" on session a sends {"do":"reply","id":"a","text":"ship it"}.
        val id = openId ?: return
        val text = message.text.toString().trim()
        if (text.isEmpty()) return
        val body = JSONObject().put("do", if (talk) "talk" else "reply").put("id", id)
            .put("text", text).toString()
        signed(if (talk) "Talk" else "Reply") { ref -> Link.act(body, ref, talk) }
    }

    /** Sends a signed act under a new ref; a lapsed screen-lock window asks for the lock and sends
     *  again once it is confirmed. */
    private fun signed(label: String, send: (String) -> Boolean) {
        // Each call takes a new ref, so a retry after the lock prompt goes out under a different
        // one, for example ui-1 and then ui-2.
        val ref = "ui-${++refSeq}"
        try {
            // The label is filed under its ref only when send returns true, so a later "acted" can
            // name it; the message field is cleared for reply-lock taps too.
            if (send(ref)) { refs[ref] = label; note.text = "$label: sent"; message.text.clear() }
            else note.text = "Not connected"
        } catch (e: UserNotAuthenticatedException) {
            again = { signed(label, send) }
            confirmLock(REQ_SIGN)
        } catch (e: Exception) {
            // Any other failure is shown as its message, or as the exception's class name when it
            // has none.
            note.text = e.message ?: e.javaClass.simpleName
        }
    }

    private fun confirmLock(request: Int) {
        @Suppress("DEPRECATION")
        val i = getSystemService(KeyguardManager::class.java)
            .createConfirmDeviceCredentialIntent(getString(R.string.app_name), null)
        // The intent is null when no secure lock is set; an unlock request then closes the screen,
        // while a signing request leaves again stored and sends nothing.
        if (i != null) startActivityForResult(i, request) else if (request == REQ_UNLOCK) finish()
    }

    private fun show(json: String) {
        // Text that isn't a JSON object leaves the screen unchanged, and so does any unknown "t".
        val m = runCatching { JSONObject(json) }.getOrNull() ?: return
        when (m.optString("t")) {
            "link" -> showStatus(m)
            "state" -> {
                // The list is rebuilt from scratch each time, with buttons such as "build
                // (waiting)"; a message without a sessions array leaves the list empty.
                sessions.removeAllViews()
                val list = m.optJSONArray("sessions") ?: return
                for (i in 0 until list.length()) {
                    val s = list.getJSONObject(i)
                    val id = s.optString("id")
                    titles[id] = s.optString("title")
                    button(sessions, "${s.optString("title")} (${s.optString("status")})") { openSession(id) }
                }
            }
            "chat" -> {
                val id = m.optString("id")
                if (id != openId) return
                val lines = m.optJSONArray("lines")
                // The title comes first and then one line per entry, for example "build\nship it"
                // after one reply to session a.
                chat.text = ((listOf(titles[id] ?: id)) +
                    (0 until (lines?.length() ?: 0)).map { lines!!.optString(it) }).joinToString("\n")
            }
            "acted" -> {
                // remove makes each ref resolve only once; an "acted" whose ref is unknown or
                // already resolved is ignored.
                val label = refs.remove(m.optString("ref")) ?: return
                note.text = if (m.optBoolean("ok")) "$label: done" else "$label: refused by the PC"
            }
        }
    }

    private fun showStatus(o: JSONObject) {
        // isNull is true for a missing key as well as for a JSON null, so absent fields give null
        // and listOfNotNull drops them.
        fun str(k: String) = if (o.isNull(k)) null else o.optString(k)
        fun onOff(k: String) = if (o.optBoolean(k)) "on" else "off"
        val paired = o.optBoolean("paired")
        pairBox.visibility = if (paired) View.GONE else View.VISIBLE
        pairedBox.visibility = if (paired) View.VISIBLE else View.GONE
        // On unpairing, the session list, open id and chat box are cleared so that a later pairing
        // starts empty.
        if (!paired) { sessions.removeAllViews(); openId = null; chatBox.visibility = View.GONE }
        stay.isChecked = o.optBoolean("stay")
        lock.isChecked = o.optBoolean("lock")
        val update = o.optString("update")
        retry.visibility = if (update == "failed") View.VISIBLE else View.GONE
        // Three fixed lines plus any update or link error; for example, the third line ends
        // "update installing 2.0" when an updateVersion is given and "update idle" when none is.
        status.text = listOfNotNull(
            "${o.optString("phase")} · ${o.optString("pc")} · replies ${onOff("actions")}",
            "Stay connected ${onOff("stay")} · Lock app ${onOff("lock")} · Reply lock ${o.optString("replyLock")}",
            "Version ${o.optString("version")} · update $update${str("updateVersion")?.let { " $it" } ?: ""}",
            str("updateError"),
            str("error"),
        ).joinToString("\n")
    }

    private fun column(parent: LinearLayout?) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // A null parent leaves the column unattached, which is what the root needs.
        parent?.addView(this)
    }

    private fun text(parent: LinearLayout) = TextView(this).also(parent::addView)

    private fun field(parent: LinearLayout, hint: String) =
        EditText(this).apply { this.hint = hint; parent.addView(this) }

    private fun button(parent: LinearLayout, label: String, click: () -> Unit) =
        Button(this).apply { text = label; setOnClickListener { click() }; parent.addView(this) }

    /**
     * The click listener runs after the box has toggled, so isChecked already holds the new value.
     */
    private fun check(parent: LinearLayout, label: String, click: (Boolean) -> Unit) =
        CheckBox(this).apply { text = label; setOnClickListener { click(isChecked) }; parent.addView(this) }

    companion object {
        /**
         * Request codes that tell the two confirmation results apart in onActivityResult;
         * REQ_NOTIFY only labels the permission request.
         */
        private const val REQ_UNLOCK = 1
        private const val REQ_SIGN = 2
        private const val REQ_NOTIFY = 3
    }
}
