package com.dravizo.sessioncaptain.remote

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Fetching and installing updates offered by the PC. The phone holds one
 * download at a time: it runs in [State.DOWNLOADING], becomes [State.READY]
 * after the size and SHA-256 checks, and [install] carries it into
 * [State.INSTALLING].
 */
object Updater {

    private const val TAG = "QDUpdate"

    enum class State { IDLE, DOWNLOADING, READY, INSTALLING, FAILED }

    var state = State.IDLE
        private set
    /** Set while FAILED: why. Cleared on the next state. */
    var error: String? = null
        private set
    /** Version name of the update being fetched or installed. */
    var pendingName: String? = null
        private set

    private var pendingCode = 0L
    private var expectedSize = 0L
    private var expectedSha = ""
    private var received = 0L
    private var out: FileOutputStream? = null
    private var digest: MessageDigest? = null

    /** An install the system refused, remembered so a re-announce of the
     *  same build does not loop forever. New builds supersede it. */
    private var failedCode = 0L

    private lateinit var app: Context
    private val file get() = File(app.cacheDir, "update.apk")

    fun init(context: Context) {
        app = context.applicationContext
        // A file left behind from an earlier run is discarded.
        file.delete()
    }

    /** Version code from the package manager, 0 if it can't be read. */
    fun currentCode(): Long = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode
    }.getOrElse { 0L }

    fun currentName(): String = runCatching {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    }.getOrNull() ?: "?"

    /** Whether an offered update is newer than the installed build and
     *  worth fetching now. */
    fun wants(offer: JSONObject?): Boolean {
        if (offer == null) return false
        val code = offer.optLong("versionCode")
        if (code <= currentCode() || code == failedCode) return false
        return when (state) {
            State.DOWNLOADING, State.INSTALLING -> false
            // Only a strictly newer build replaces one already downloaded.
            State.READY -> code > pendingCode
            else -> true
        }
    }

    // ── Download ─────────────────────────────────────────────────────────

    fun begin(msg: JSONObject) {
        // A new offer discards a partial download. A READY file is not deleted here, but the
        // FileOutputStream below overwrites it.
        abort()
        val code = msg.optLong("versionCode")
        val size = msg.optLong("size")
        // A hex SHA-256 is 64 characters. Lowercasing matches the lowercase digest built in
        // finish().
        val sha = msg.optString("sha256").lowercase()
        // Updates above 200 MiB are refused.
        if (code <= currentCode() || size <= 0 || size > 209_715_200L || sha.length != 64) {
            fail("The PC offered an update this phone can't use.")
            return
        }
        pendingCode = code
        pendingName = msg.optString("versionName").ifBlank { code.toString() }
        expectedSize = size
        expectedSha = sha
        received = 0
        digest = MessageDigest.getInstance("SHA-256")
        out = runCatching { FileOutputStream(file) }.getOrNull()
        if (out == null) {
            fail("Couldn't save the update.")
            return
        }
        set(State.DOWNLOADING)
    }

    fun chunk(bytes: ByteArray) {
        // Chunks that arrive without an open file, such as after a failure or outside a download,
        // are dropped.
        val o = out ?: return
        received += bytes.size
        // The running count is checked before writing, so an oversized chunk never reaches the
        // file, and fail() deletes the partial file.
        if (received > expectedSize) {
            fail("The update was bigger than announced.")
            return
        }
        digest?.update(bytes)
        val ok = runCatching { o.write(bytes) }.isSuccess
        if (!ok) fail("Couldn't save the update.")
    }

    fun finish() {
        val o = out ?: return
        // Clearing out first makes a second finish() or a late chunk a no-op.
        out = null
        runCatching { o.close() }
        // Each byte becomes two lowercase hex digits, so 0x0a gives "0a" and 32 bytes give 64
        // characters.
        val sha = digest?.digest()?.joinToString("") { "%02x".format(it) }
        digest = null
        // failedCode is not set here, so wants() accepts the same build again.
        if (received != expectedSize || sha != expectedSha) {
            fail("The update didn't arrive intact. It will be fetched again.")
            return
        }
        // The PC must not be able to hand over a different app.
        val info = app.packageManager.getPackageArchiveInfo(file.path, 0)
        if (info == null || info.packageName != app.packageName ||
            info.longVersionCode != pendingCode
        ) {
            fail("The PC's update isn't this app.")
            return
        }
        Log.i(TAG, "update $pendingName downloaded")
        set(State.READY)
        // While the UI is hidden the update waits in READY for install().
        if (Link.uiVisible) install()
    }

    fun abort() {
        if (state != State.DOWNLOADING) return
        runCatching { out?.close() }
        out = null
        digest = null
        file.delete()
        set(State.IDLE)
    }

    // ── Install ──────────────────────────────────────────────────────────

    fun install() {
        // This guard stops a second install() from opening a duplicate session.
        if (state != State.READY || !file.isFile) return
        set(State.INSTALLING)
        var id = -1
        try {
            val installer = app.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL,
            ).apply {
                setAppPackageName(app.packageName)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Lets the update proceed without a confirmation where
                    // the system permits it.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            id = installer.createSession(params)
            installer.openSession(id).use { session ->
                session.openWrite("session-captain-remote.apk", 0, file.length())
                    .use { o ->
                        file.inputStream().use { it.copyTo(o) }
                        session.fsync(o)
                    }
                val broadcast = Intent(app, UpdateReceiver::class.java)
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                        PendingIntent.FLAG_MUTABLE else 0)
                // The session id as request code gives each session its own PendingIntent. On S
                // and later it must be mutable so the installer can add its status extras.
                val pi = PendingIntent.getBroadcast(app, id, broadcast, flags)
                session.commit(pi.intentSender)
            }
        } catch (t: Throwable) {
            Log.w(TAG, "install failed", t)
            // A session that was created but not committed is abandoned, so retries leave none behind.
            if (id >= 0) runCatching { app.packageManager.packageInstaller.abandonSession(id) }
            // Recording the code makes wants() refuse a re-announce of this build until retry()
            // clears it.
            failedCode = pendingCode
            fail("Couldn't start the update (${t.message ?: t.javaClass.simpleName}).")
        }
    }

    /** The terminal outcome of the system's install, via [UpdateReceiver]. */
    internal fun installerSaid(status: Int, message: String?) {
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> {
                file.delete()
                set(State.IDLE)
            }
            else -> {
                failedCode = pendingCode
                fail(
                    if (status == PackageInstaller.STATUS_FAILURE_ABORTED)
                        "The update was cancelled."
                    else
                        "The update didn't install" +
                            (message?.let { " ($it)" } ?: "") + ".",
                )
            }
        }
    }

    /** Tries again after a failure. The file is still there when the failure
     *  came after the download, and then it is installed again directly. */
    fun retry() {
        // Clearing this lets the same build be offered again.
        failedCode = 0L
        // If the pending build is no longer newer than the installed one, it is not reinstalled.
        if (state == State.FAILED && file.isFile && pendingCode > currentCode()) {
            set(State.READY)
            install()
        } else {
            set(State.IDLE)
            Link.checkForUpdate()
        }
    }

    private fun fail(why: String) {
        runCatching { out?.close() }
        out = null
        digest = null
        // Only a partial download is deleted. After READY or INSTALLING the verified file stays,
        // so retry() can install it without fetching again.
        if (state == State.DOWNLOADING) file.delete()
        Log.w(TAG, why)
        // This assigns directly because set() would clear the error.
        state = State.FAILED
        error = why
        Link.updateChanged()
    }

    private fun set(s: State) {
        state = s
        if (s != State.FAILED) error = null
        Link.updateChanged()
    }

    // ── Status line ──────────────────────────────────────────────────────

    fun statusJson(o: JSONObject): JSONObject = o
        .put("version", currentName())
        .put("update", state.name.lowercase())
        .put("updateVersion", pendingName ?: JSONObject.NULL)
        .put("updateError", error ?: JSONObject.NULL)
}
