// Stand-in for the desktop program on the user's PC: a TLS WebSocket server on 127.0.0.1 (okhttp's
// mockwebserver with an okhttp-tls HeldCertificate) that prints its pairing text, verifies every
// signature, keeps devices and their keys, sessions and their lines, its action gate, and serves
// an update APK with its real size and SHA-256. Tests drive it in-process; `main` runs it alone.
package stubs

import java.io.File
import java.net.InetAddress
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject

class Pc(val name: String, titles: List<String>, private val apk: File? = null,
         private val apkCode: Long = 2, private val apkName: String = "2.0") {
    class Device(val id: String, val key: PublicKey, var actionKey: PublicKey, val talkKey: PublicKey)
    class Session(val id: String, val title: String) { val lines = mutableListOf<String>() }

    private val random = SecureRandom()
    private val held = HeldCertificate.Builder().commonName(name).addSubjectAlternativeName("127.0.0.1").build()
    val fingerprint: String = hex(MessageDigest.getInstance("SHA-256").digest(held.certificate.encoded))
    private val server = MockWebServer()
    private val conns = mutableListOf<Conn>()
    val devices = LinkedHashMap<String, Device>()
    val sessions = titles.mapIndexed { i, t -> Session(('a' + i).toString(), t) }
    /** The one-time pairing code on show; null once used. */
    var code: String? = null
        private set
    var actionsOn = true
        private set
    /** Flips a byte of the update on its way, as a damaged transfer would. */
    @Volatile var damage = false

    fun start(): Pc {
        server.useHttps(HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().withWebSocketUpgrade(Conn())
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        newCode()
        return this
    }

    fun shutdown() = server.shutdown()

    /** Shows a new one-time code and returns the pairing text that carries it. */
    @Synchronized fun newCode(): String {
        code = (1..6).map { random.nextInt(10) }.joinToString("")
        val o = JSONObject().put("h", JSONArray().put("127.0.0.1")).put("p", server.port)
            .put("f", fingerprint).put("c", code).put("n", name)
        return "qd1:" + Base64.getUrlEncoder().withoutPadding().encodeToString(o.toString().toByteArray())
    }

    @Synchronized fun alert(sessionId: String, title: String, body: String) = online().forEach {
        it.send(JSONObject().put("t", "alert").put("sessionId", sessionId).put("title", title).put("body", body))
    }

    @Synchronized fun gate(on: Boolean) {
        actionsOn = on
        online().forEach { it.send(JSONObject().put("t", "actions").put("on", on)) }
    }

    /** Drops every paired phone, telling those online. */
    @Synchronized fun forget() {
        devices.clear()
        online().forEach { it.error("unpaired") }
    }

    /** Closes every connection with a close frame, as the PC does when it quits. */
    @Synchronized fun close() = conns.toList().forEach { it.ws.close(1001, "quitting") }

    private fun online() = conns.filter { it.device != null }

    private fun stateJson() = JSONObject().put("t", "state").put("sessions", JSONArray(sessions.map {
        JSONObject().put("id", it.id).put("title", it.title).put("status", if (it.lines.isEmpty()) "waiting" else "running")
    }))

    private fun chatJson(s: Session) = JSONObject().put("t", "chat").put("id", s.id).put("lines", JSONArray(s.lines))

    inner class Conn : WebSocketListener() {
        lateinit var ws: WebSocket
        private var nonce = ""
        var device: Device? = null
        private var lastSeq = 0L
        private var open: String? = null

        fun send(o: JSONObject) { ws.send(o.toString()) }
        fun error(code: String) = send(JSONObject().put("t", "error").put("code", code))

        override fun onOpen(webSocket: WebSocket, response: Response) = synchronized(this@Pc) {
            ws = webSocket
            conns += this
            nonce = hex(ByteArray(16).also(random::nextBytes))
            send(JSONObject().put("t", "hello").put("nonce", nonce))
        }

        override fun onMessage(webSocket: WebSocket, text: String) = synchronized(this@Pc) {
            val m = JSONObject(text)
            when (m.optString("t")) {
                "pair" -> pair(m)
                "auth" -> {
                    val d = devices[m.optString("device")] ?: return error("unknown-device")
                    if (!verify(d.key, authMessage(), m.optString("sig"))) return error("bad-signature")
                    ready(d)
                }
                "act" -> act(m)
                "open" -> sessions.find { it.id == m.optString("id") }?.let { open = it.id; send(chatJson(it)) } ?: Unit
                "close" -> open = null
                "getApp" -> sendApp()
                "forget" -> { device?.let { devices.remove(it.id) }; ws.close(1000, "forgotten") }
            }
        }

        private fun pair(m: JSONObject) {
            val want = code ?: return error("not-pairing")
            if (m.optString("code") != want) return error("bad-code")
            val keys = runCatching { listOf("key", "akey", "tkey").map { key(m.getString(it)) } }.getOrNull()
            if (keys == null || !verify(keys[0], authMessage(), m.optString("sig"))) return error("bad-key")
            code = null
            val d = Device(hex(ByteArray(8).also(random::nextBytes)), keys[0], keys[1], keys[2])
            devices[d.id] = d
            println("PC: paired with ${m.optString("name")}")
            ready(d)
        }

        private fun ready(d: Device) {
            device = d; lastSeq = 0L
            val r = JSONObject().put("t", "ready").put("device", d.id).put("name", name).put("actions", actionsOn)
            if (apk != null) r.put("app", JSONObject().put("versionCode", apkCode).put("versionName", apkName))
            send(r)
            send(stateJson())
        }

        private fun act(m: JSONObject) {
            val d = device ?: return
            val seq = m.optLong("seq"); val body = m.optString("body"); val talk = m.optBoolean("talk")
            val prefix = if (talk) "session-captain-talk-v1" else "session-captain-act-v1"
            val message = "$prefix\n$nonce\n$fingerprint\n$seq\n$body".toByteArray()
            if (!verify(if (talk) d.talkKey else d.actionKey, message, m.optString("sig"))) return error("bad-action-signature")
            // While its action gate is off the PC takes no act, key changes included.
            val ok = seq > lastSeq && actionsOn && run {
                lastSeq = seq
                val b = JSONObject(body)
                when (b.optString("do")) {
                    "rekey" -> runCatching { d.actionKey = key(b.getString("key")) }.isSuccess
                    if (talk) "talk" else "reply" -> {
                        val s = sessions.find { it.id == b.optString("id") }
                        if (s == null) false else {
                            s.lines += b.optString("text")
                            conns.filter { it.open == s.id }.forEach { it.send(chatJson(s)) }
                            true
                        }
                    }
                    else -> false
                }
            }
            send(JSONObject().put("t", "acted").put("seq", seq).put("ok", ok))
        }

        private fun sendApp() {
            val bytes = apk?.readBytes() ?: return send(JSONObject().put("t", "appUnavailable"))
            send(JSONObject().put("t", "appStart").put("versionCode", apkCode).put("versionName", apkName)
                .put("size", bytes.size).put("sha256", hex(MessageDigest.getInstance("SHA-256").digest(bytes))))
            if (damage) bytes[bytes.size / 2] = (bytes[bytes.size / 2] + 1).toByte()
            bytes.asList().chunked(16384).forEach { ws.send(it.toByteArray().toByteString()) }
            send(JSONObject().put("t", "appEnd"))
        }

        private fun authMessage() = "session-captain-auth-v1\n$nonce\n$fingerprint".toByteArray()

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(this@Pc) { conns -= this }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
            synchronized(this@Pc) { conns -= this }
    }

    companion object {
        fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        fun key(b64: String): PublicKey =
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(b64)))

        fun verify(key: PublicKey, message: ByteArray, sig: String) = runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key); update(message); verify(Base64.getDecoder().decode(sig))
            }
        }.getOrDefault(false)
    }
}

/** Runs the PC alone: `Pc NAME TITLE... [--apk FILE VERSIONCODE VERSIONNAME]`, then takes typed
 *  lines: `alert ID TITLE`, `actions on|off`, `forget`, `code`, `quit`. */
fun main(args: Array<String>) {
    val at = args.indexOf("--apk").let { if (it < 0) args.size else it }
    val apk = args.drop(at + 1)
    val pc = Pc(args.firstOrNull() ?: "PC", args.toList().subList(1.coerceAtMost(at), at),
        apk.getOrNull(0)?.let(::File), apk.getOrNull(1)?.toLong() ?: 2, apk.getOrNull(2) ?: "2.0").start()
    println("PC ${pc.name}: pairing text\n${pc.newCode()}")
    generateSequence(::readLine).forEach { line ->
        val w = line.trim().split(Regex("\\s+"), limit = 3)
        when (w[0]) {
            "alert" -> pc.alert(w.getOrElse(1) { "a" }, w.getOrElse(2) { "Needs you" }, "Session ${w.getOrElse(1) { "a" }} needs you")
            "actions" -> pc.gate(w.getOrNull(1) == "on")
            "forget" -> pc.forget()
            "code" -> println(pc.newCode())
            "quit" -> { pc.shutdown(); return }
            else -> println("alert ID TITLE | actions on|off | forget | code | quit")
        }
    }
    pc.shutdown()
}
