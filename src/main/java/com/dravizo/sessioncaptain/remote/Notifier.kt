/*
 * Registers two notification channels and builds both the session alerts and the foreground
 * service's ongoing notification on them. channels must have run before either notification is
 * posted, because both builders name a channel id. An alert is built from a JSON message and opens
 * MainActivity, carrying the session id when there is one. The ongoing notification reflects
 * Link.phase and the stored PC name, and it is rebuilt on every call.
 */
package com.dravizo.sessioncaptain.remote

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

/** The two things we put on the phone's notification shade. */
object Notifier {
    private const val ALERTS = "alerts"
    private const val LINK = "link"
    /**
     * A fixed id makes repeated posts of the ongoing notification replace one entry instead of
     * stacking.
     */
    const val ONGOING_ID = 1

    fun channels(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Alerts are high importance; the ongoing link state gets its own minimal-importance channel.
        nm.createNotificationChannel(
            NotificationChannel(ALERTS, "Session alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "A session finished or needs you"
                // Private lock-screen visibility on the channel matches the per-notification
                // visibility set in alert.
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(LINK, "Connection", NotificationManager.IMPORTANCE_MIN).apply {
                description = "Shown while the phone stays connected to your PC"
                setShowBadge(false)
            },
        )
    }

    private fun openApp(ctx: Context, sessionId: String?): PendingIntent {
        val i = Intent(ctx, MainActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The session id travels as the "session" extra. CLEAR_TOP plus SINGLE_TOP reuse an
        // existing MainActivity instead of stacking a new one.
        if (sessionId != null) i.putExtra("session", sessionId)
        // The request code is the session id's hash, so each session gets its own PendingIntent.
        // Intents that differ only in extras count as equal, so with a shared code
        // FLAG_UPDATE_CURRENT would overwrite an earlier alert's session. Without a session the
        // code is 0.
        return PendingIntent.getActivity(
            ctx, sessionId?.hashCode() ?: 0, i,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    /**
     * A session wants the operator back. The lock screen shows only the generic public version
     * ([Notification.Builder.setPublicVersion]), not the message itself.
     */
    fun alert(ctx: Context, msg: JSONObject) {
        // From API 33 on, posting requires the runtime POST_NOTIFICATIONS grant; without it the
        // alert is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return

        // optString gives "" for a missing key, so a missing or blank sessionId becomes null and
        // the alert opens the app with no session.
        val sid = msg.optString("sessionId").takeIf { it.isNotBlank() }
        val title = msg.optString("title", "Session Captain")
        val body = msg.optString("body")

        // The redacted version shown on the lock screen in place of the real title and body.
        val public = Notification.Builder(ctx, ALERTS)
            .setSmallIcon(R.drawable.ic_deck)
            .setContentTitle("Session Captain")
            .setContentText("A session has news")
            .build()

        val n = Notification.Builder(ctx, ALERTS)
            .setSmallIcon(R.drawable.ic_deck)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(Notification.BigTextStyle().bigText(body))
            .setCategory(Notification.CATEGORY_MESSAGE)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setPublicVersion(public)
            .setAutoCancel(true)
            .setContentIntent(openApp(ctx, sid))
            .build()

        // The id is the hash of the session id, or of the title when there is none. A second alert
        // for the same session "a" therefore replaces the first instead of adding a new entry.
        ctx.getSystemService(NotificationManager::class.java).notify((sid ?: title).hashCode(), n)
    }

    /**
     * The foreground service's ongoing notification: only the link state and the PC name.
     */
    fun ongoing(ctx: Context): Notification {
        // Any phase other than ONLINE or CONNECTING gets the waiting text.
        val text = when (Link.phase) {
            Link.Phase.ONLINE -> "Connected to ${Link.store.pcName}"
            Link.Phase.CONNECTING -> "Connecting to ${Link.store.pcName}…"
            else -> "Waiting for ${Link.store.pcName} (home network or VPN)"
        }
        // Built fresh on every call, which lets LinkService.refresh post it again with the current
        // phase. Tapping it opens the app with no session.
        return Notification.Builder(ctx, LINK)
            .setSmallIcon(R.drawable.ic_deck)
            .setContentTitle("Session Captain")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(openApp(ctx, null))
            .build()
    }
}
