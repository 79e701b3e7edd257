package com.dravizo.sessioncaptain.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject

/**
 * Process-wide holder for the link to the PC: owns the OkHttp WebSocket so
 * it isn't tied to any Activity. Activities attach via [addListener] and
 * pull the latest state through [statusJson] on attach.
 * While paired and wanted, the connection is kept alive (exponential backoff
 * reconnect, network-change wake) so [send] and [act] work without opening
 * the app first.
 */
object Link {
    private const val MIN_BACKOFF = 2_000L
    private const val MAX_BACKOFF = 60_000L

    private lateinit var app: Context
    lateinit var store: Store
        private set
    private val main = Handler(Looper.getMainLooper())
    private val retryToken = Any()
    private var backoffMs = MIN_BACKOFF
    // Monotonic connection id — callbacks from a replaced/closed socket check
    // it belongs to the current connection and are ignored otherwise.
    private var generation = 0

    /** While the app is visible, alerts aren't posted as notifications. */
    var uiVisible = false

    // In-flight first pairing (not yet saved); cleared on ready.
    private var pairing: PairInfo? = null
    private var hostIndex = 0

    enum class Phase { UNPAIRED, PAIRING, CONNECTING, ONLINE, OFFLINE }

    var phase = Phase.UNPAIRED
        private set
    var error: String? = null
        private set
    var lastState: String? = null
        private set

    private var socket: WebSocket? = null
    // Whether the connection should be kept up.
    private var wanted = false
    private var connNonce: String? = null
    private var connFingerprint: String? = null
    private var actSeq = 0L
    // act ref by seq, delivered back to originating panels on `acted`.
    private val actRefs = LinkedHashMap<Long, String>()
    // Whether the PC allows actions (sent on ready and by "actions").
    var actions = false
        private set
    // Reserved act ref for automatic key swaps.
    private const val SWAP_REF = "qd-swap"
    // The PC's app offer (sent on ready).
    private var appOffer: JSONObject? = null
    // The chat being live-viewed; re-opened after every reconnect.
    private var openChat: String? = null

    private val listeners = mutableListOf<(String) -> Unit>()

    fun init(context: Context) {
        app = context.applicationContext
        store = Store(app)
        phase = if (store.paired) Phase.OFFLINE else Phase.UNPAIRED
        // Reconnect right away when the network comes back instead of
        // waiting out the backoff.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network callbacks arrive off the main thread. All link state is touched only on
                // main, so the work is posted there.
                main.post {
                    // Pairing attempts walk their own host list without backoff, so only an idle
                    // keep-alive is woken.
                    if (wanted && socket == null && pairing == null) {
                        backoffMs = MIN_BACKOFF
                        main.removeCallbacksAndMessages(retryToken)
                        connectNext()
                    }
                }
            }
        })
    }

    fun addListener(l: (String) -> Unit) = listeners.add(l)
    fun removeListener(l: (String) -> Unit) = listeners.remove(l)

    fun statusJson(): String = Updater.statusJson(JSONObject()
        .put("t", "link")
        .put("phase", phase.name.lowercase())
        .put("paired", store.paired)
        .put("pc", store.pcName)
        .put("error", error ?: JSONObject.NULL)
        .put("stay", store.stayConnected)
        .put("lock", store.lockApp)
        .put("replyLock", store.actionPolicy)
        // Online AND pc-allowed.
        .put("actions", actions && phase == Phase.ONLINE)
        ).toString()

    /**
     * Listeners are iterated over a copy, so one can remove itself during the callback.
     */
    private fun emit(json: String) = listeners.toList().forEach { it(json) }

    private fun setPhase(p: Phase, err: String? = null) {
        phase = p; error = err
        emit(statusJson())
        // Keep the service in sync with the new phase.
        LinkService.refresh(app)
    }

    /** A status-affecting setting changed — repush status. */
    fun updateChanged() = emit(statusJson())

    /** Ask the PC for the app when its offer is wanted. */
    fun checkForUpdate() {
        if (phase != Phase.ONLINE || !Updater.wants(appOffer)) return
        socket?.send("""{"t":"getApp"}""")
    }

    /** Keep the paired PC connected (not while pairing). */
    fun start() {
        if (!store.paired || pairing != null) return
        wanted = true
        // The socket check keeps a second connection from being opened over a live one.
        if (socket == null) { main.removeCallbacksAndMessages(retryToken); connectNext() }
    }

    /** Drop the connection; pairing stays. */
    fun stop() {
        wanted = false
        main.removeCallbacksAndMessages(retryToken)
        closeSocket()
        // During a pairing attempt the phase is left to the pairing flow.
        if (store.paired && pairing == null) setPhase(Phase.OFFLINE)
    }

    private fun closeSocket() {
        // Bumping the generation makes this socket's late onClosed or onFailure callbacks no-ops,
        // so a deliberate close doesn't trigger failed() and a reconnect.
        generation += 1
        Updater.abort()
        connNonce = null; connFingerprint = null; actRefs.clear()
        // A pending automatic swap or policy rekey can never be acked once this socket is gone
        // (its seq refs are cleared just above), so it is reported failed here. Both flags are
        // reset whether or not it was reported.
        if (swapping || policyRef != null) ActionKey.swapFailed(); swapping = false; policyRef = null
        socket?.close(1000, null); socket = null
    }

    fun pair(info: PairInfo) {
        main.removeCallbacksAndMessages(retryToken)
        closeSocket()
        pairing = info; hostIndex = 0
        connectNext()
    }

    /** Start (panel opened) or stop (panel closed) live view of a chat;
     *  the remembered chat is replayed after every reconnect. */
    fun send(json: String) {
        // Text that isn't JSON skips the open/close tracking but is still forwarded.
        runCatching {
            val m = JSONObject(json)
            when (m.optString("t")) {
                "open" -> openChat = m.optString("id")
                "close" -> openChat = null
            }
        }
        // When not online the message is dropped. An "open" is still remembered and is replayed on
        // ready.
        if (phase == Phase.ONLINE) socket?.send(json)
    }

    /** Rekey the ActionKey for [policy]; [ref] rides the `acted` back.
     *  false if the act couldn't be sent — the swap is then abandoned. */
    fun changePolicy(policy: String, ref: String): Boolean {
        if (phase != Phase.ONLINE) return false
        val body = JSONObject().put("do", "rekey")
            .put("key", ActionKey.freshFor(policy)).toString()
        // This is set before act() so act skips its automatic swap for this rekey. If act throws
        // or returns false, the pending swap is reported failed and the ref cleared.
        policyRef = ref
        val ok = try { act(body, ref) } catch (e: Exception) { policyRef = null; ActionKey.swapFailed(); throw e }
        if (!ok) { policyRef = null; ActionKey.swapFailed() }
        return ok
    }

    // An automatic key swap is in flight (acked under [SWAP_REF]).
    private var swapping = false
    // The ref of a pending changePolicy() act.
    private var policyRef: String? = null

    /** Sign and send a bound action. Returns false, sending nothing, when
     *  not online. */
    fun act(body: String, ref: String, talk: Boolean = false): Boolean {
        val s = socket ?: return false
        val nonce = connNonce ?: return false
        val fp = connFingerprint ?: return false
        if (phase != Phase.ONLINE) return false
        // Seq starts from 0 on each hello, and the signature covers nonce, fingerprint, seq and
        // body. actSeq only advances after signing succeeds, so a throwing sign doesn't consume a
        // seq.
        val seq = actSeq + 1
        val sig = if (talk) TalkKey.sign(TalkKey.message(nonce, fp, seq, body))
                  else ActionKey.sign(ActionKey.message(nonce, fp, seq, body))
        actSeq = seq; actRefs[seq] = ref
        val m = JSONObject().put("t", "act").put("seq", seq)
            .put("body", body).put("sig", sig)
        if (talk) m.put("talk", true)
        s.send(m.toString())
        // Rotate the action key if due (not for talk or policy-change acts).
        if (!talk && ref != policyRef) swapKey(s, nonce, fp)
        return true
    }

    private fun swapKey(ws: WebSocket, nonce: String, fp: String) {
        // Only one automatic swap is in flight at a time, and none while another swap is pending
        // in ActionKey.
        if (swapping || ActionKey.swapPending() || !ActionKey.needsSwap()) return
        try {
            val body = JSONObject().put("do", "rekey").put("key", ActionKey.freshFor(store.actionPolicy)).toString()
            val seq = actSeq + 1
            val sig = ActionKey.sign(ActionKey.message(nonce, fp, seq, body))
            actSeq = seq; actRefs[seq] = SWAP_REF
            swapping = true
            ws.send(JSONObject().put("t", "act").put("seq", seq)
                .put("body", body).put("sig", sig).toString())
        } catch (_: Throwable) {
            ActionKey.swapFailed()
        }
    }

    /** The PC rejected an action signature: replies stay off until the
     *  phone is paired again. */
    fun actionKeyLost() {
        actions = false
        error = "Replies need a fresh pairing (the phone's screen lock changed)."
        emit(statusJson())
    }

    /**
     * Forget the current PC. A user-initiated unpair (reason=null) sends
     * "forget" first so the PC drops the phone too.
     */
    fun unpair(reason: String? = null) {
        // "forget" is sent only when online and user-initiated, and before closeSocket drops the
        // socket.
        if (phase == Phase.ONLINE && reason == null) socket?.send("""{"t":"forget"}""")
        wanted = false
        pairing = null
        main.removeCallbacksAndMessages(retryToken)
        closeSocket()
        store.clear()
        DeviceKey.reset()
        ActionKey.reset()
        TalkKey.reset()
        actions = false
        lastState = null
        openChat = null
        LinkService.stop(app)
        setPhase(Phase.UNPAIRED, reason)
    }

    /** Try the next candidate host for the current connection attempt. */
    private fun connectNext() {
        val p = pairing
        val hosts = p?.hosts ?: store.hosts
        val port = p?.port ?: store.port
        val fingerprint = p?.fingerprint ?: store.fingerprint
        // With no hosts or no fingerprint nothing is opened and the phase stays as it is.
        if (hosts.isEmpty() || fingerprint == null) return
        // Keep-alive keeps incrementing hostIndex, and the modulo wraps it back over the host
        // list.
        val host = hosts[hostIndex % hosts.size]
        setPhase(if (p != null) Phase.PAIRING else Phase.CONNECTING,
            if (p == null) error else null)
        open(host, port, fingerprint)
    }

    private fun open(host: String, port: Int, fingerprint: String) {
        generation += 1
        val gen = generation
        val request = Request.Builder().url("https://$host:$port/").build()
        socket = Pinning.client(fingerprint).newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(ws: WebSocket, text: String) {
                // Every callback hops to main and is dropped unless it belongs to the current
                // generation.
                main.post { if (gen == generation) handle(ws, text, host, fingerprint) }
            }
            override fun onMessage(ws: WebSocket, bytes: ByteString) {
                main.post { if (gen == generation) Updater.chunk(bytes.toByteArray()) }
            }
            override fun onFailure(ws: WebSocket, t: Throwable, response: Response?) {
                main.post { if (gen == generation) failed(t.message) }
            }
            // Answering the PC's close frame completes the close, so onClosed follows.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) { ws.close(1000, null) }
            override fun onClosed(ws: WebSocket, code: Int, reason: String) {
                main.post { if (gen == generation) failed("closed") }
            }
        })
    }

    private fun failed(message: String?) {
        socket = null
        Updater.abort()  // a drop mid-update fails that attempt
        val p = pairing
        if (p != null) {
            // A pairing attempt (no backoff — the user is waiting).
            hostIndex += 1
            // Each pairing host is tried once, immediately, and after the last one the pairing is
            // given up.
            if (hostIndex < p.hosts.size) { connectNext(); return }
            pairing = null
            setPhase(if (store.paired) Phase.OFFLINE else Phase.UNPAIRED,
                "Couldn't reach the PC${message?.let { " ($it)" } ?: ""}. Is the phone on your home network or VPN?")
            // A failed re-pair falls back to keeping the already saved PC connected.
            if (store.paired && wanted) start()
            return
        }
        if (!wanted) return
        // Keep-alive (exponential backoff); one pass over the hosts per
        // attempt before waiting out the backoff.
        hostIndex += 1
        // The delay is zero while this pass still has untried hosts, and the backoff is waited
        // only after a full pass. With 3 hosts, hostIndex 1 and 2 retry at once and 3 waits 2s;
        // later passes wait 4s, 8s and so on, capped at 60s. coerceAtLeast(1) keeps an empty host
        // list from dividing by zero.
        val delay = if (hostIndex % store.hosts.size.coerceAtLeast(1) != 0) 0L
                    else backoffMs.also { backoffMs = (backoffMs * 2).coerceAtMost(MAX_BACKOFF) }
        setPhase(Phase.OFFLINE, message?.let { "Can't reach ${store.pcName} ($it)" })
        // The retry is posted under retryToken so start, stop, pair and unpair can cancel it. The
        // check runs again when it fires, because stop() or a new socket may have come first.
        main.postAtTime({ if (wanted && socket == null) connectNext() }, retryToken,
            SystemClock.uptimeMillis() + delay)
    }

    // The user-set phone name (Settings.Global device_name), falling back
    // to the model.
    private fun deviceName(): String = Settings.Global.getString(app.contentResolver, "device_name")
        ?.takeIf(String::isNotBlank) ?: Build.MODEL

    private fun handle(ws: WebSocket, text: String, host: String, fingerprint: String) {
        val msg = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (msg.optString("t")) {
            "hello" -> {
                connNonce = msg.optString("nonce"); connFingerprint = fingerprint; actSeq = 0L
                // connNonce was assigned on the line above, so the non-null assertion holds;
                // optString returns "" rather than null.
                val sig = DeviceKey.sign(DeviceKey.authMessage(connNonce!!, fingerprint))
                val p = pairing
                val hello = if (p != null) JSONObject().put("t", "pair").put("code", p.code)
                        .put("name", deviceName()).put("key", DeviceKey.publicKey())
                        .put("sig", sig).put("akey", ActionKey.fresh()).put("tkey", TalkKey.fresh())
                    else JSONObject().put("t", "auth").put("device", store.deviceId)
                        .put("sig", sig)
                ws.send(hello.toString())
                if (p != null) setPhase(Phase.PAIRING)
                return
            }
            "ready" -> {
                val p = pairing
                if (p != null) {  // first pairing completed
                    store.save(p, msg.optString("device"),
                        msg.optString("name", p.name))
                    pairing = null
                    wanted = true
                    LinkService.startIfWanted(app)
                }
                store.preferHost(host)
                // A successful connect resets the backoff, and the next reconnect starts from host
                // index 0.
                backoffMs = MIN_BACKOFF; hostIndex = 0
                actions = msg.optBoolean("actions", false)
                appOffer = msg.optJSONObject("app")
                setPhase(Phase.ONLINE)
                // Re-open the chat that was being viewed before the reconnect.
                openChat?.let {
                    ws.send(JSONObject().put("t", "open").put("id", it).toString())
                }
                // This runs after the phase is ONLINE, because checkForUpdate returns early
                // otherwise.
                checkForUpdate()
            }
            "state" -> {
                // The raw state is kept for later attach and also falls through to listeners.
                lastState = text
            }
            "actions" -> {  // the PC toggled its action gate mid-session
                actions = msg.optBoolean("on", false)
                emit(statusJson())
                return
            }
            "acted" -> {  // routed back to the originating panel by ref;
                          // swap acks are internal housekeeping, not user UI
                val ref = actRefs.remove(msg.optLong("seq")) ?: return
                if (ref == SWAP_REF) {
                    swapping = false
                    if (msg.optBoolean("ok")) ActionKey.swapDone() else ActionKey.swapFailed()
                    return
                }
                if (ref == policyRef) {
                    // The policy change's ack: settle the key swap and
                    // repush status.
                    policyRef = null
                    if (msg.optBoolean("ok")) ActionKey.swapDone() else ActionKey.swapFailed()
                    emit(statusJson())
                }
                // The ack goes to listeners with its ref. Returning prevents a second emit without
                // the ref.
                emit(JSONObject(text).put("ref", ref).toString())
                return  // already emitted with its ref
            }
            "alert" -> { // notify only while the app isn't visible
                if (!uiVisible) Notifier.alert(app, msg)
            }
            "appStart" -> { Updater.begin(msg); return }
            "appEnd" -> { Updater.finish(); return }
            "appUnavailable" -> { Updater.abort(); return }
            "error" -> when (msg.optString("code")) {
                // The PC no longer knows this phone: the pairing is dead,
                // go back to the pair screen. Other codes must NOT unpair.
                "unknown-device", "bad-signature", "unpaired" ->
                    { unpair("This phone was unpaired on the PC. Pair it again to reconnect."); return }
                // Replies can't be verified until a fresh pairing. Stay paired.
                "bad-action-signature" -> { actionKeyLost(); return }
                "busy", "not-pairing", "bad-key", "denied", "bad-code" ->
                    { pairing = null; closeSocket()
                      setPhase(if (store.paired) Phase.OFFLINE else Phase.UNPAIRED,
                          when (msg.optString("code")) {
                          "busy" -> "Another phone is pairing right now. Try again."
                          "bad-key" -> "This phone's key wasn't accepted."
                          "denied" -> "Pairing was declined (or timed out) on the PC."
                          else -> "That pairing code has expired. Show a new one on the PC."
                      })
                      // The return keeps the error message from also reaching listeners.
                      if (store.paired && wanted) start(); return }
            }
        }
        // Everything else goes to any attached listeners.
        emit(text)
    }
}
