package com.dravizo.sessioncaptain.remote

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/**
 * Keeps the connection alive in the background when the user asked to stay connected.
 */
class LinkService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After an unpair or opt-out, a restart stops the service instead of staying in the
        // foreground.
        if (!Link.store.paired || !Link.store.stayConnected) {
            stopSelf()
            return START_NOT_STICKY
        }
        val n = Notifier.ongoing(this)
        // API 34 and later take the foreground service type explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(Notifier.ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
        } else {
            startForeground(Notifier.ONGOING_ID, n)
        }
        // Set only after startForeground, so refresh() never posts before the ongoing notification
        // exists.
        running = true
        Link.start()
        return START_STICKY
    }

    override fun onDestroy() {
        running = false
        super.onDestroy()
    }

    companion object {
        @Volatile
        private var running = false

        /** Start the background service if the operator asked to stay connected. */
        fun startIfWanted(ctx: Context) {
            if (!Link.store.paired || !Link.store.stayConnected) return
            // A foreground start that the system refuses is swallowed, and the link just isn't
            // kept alive.
            runCatching { ctx.startForegroundService(Intent(ctx, LinkService::class.java)) }
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, LinkService::class.java))
        }

        /** Updates the ongoing notification to the live link state.
         *  No-op when the background service isn't running. */
        fun refresh(ctx: Context) {
            // Without this check, refresh would post the ongoing notification with no service
            // behind it.
            if (!running) return
            ctx.getSystemService(NotificationManager::class.java)
                .notify(Notifier.ONGOING_ID, Notifier.ongoing(ctx))
        }
    }
}
