package com.dravizo.sessioncaptain.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/** Relays PackageInstaller's session result (including the user's
 *  approve/reject choice) to Updater. */
class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status is treated as failure.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            // The system hands us the confirm intent; open it so the install
            // prompt appears.
            val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33 adds the typed getParcelableExtra; older releases use the deprecated
                // form.
                intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
            } else {
                @Suppress("DEPRECATION")
                intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
            }
            // With no confirm intent, nothing is reported and Updater is left waiting.
            if (confirm != null) {
                // Needed because a receiver context has no activity task to start in.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    context.startActivity(confirm)
                } catch (_: Throwable) {
                    // Could not open the prompt — tell the user to open the app.
                    Updater.installerSaid(PackageInstaller.STATUS_FAILURE, "open Session Captain to finish")
                }
            }
            return   // not terminal; wait for the real result
        }
        // Every other status, success or failure, goes to Updater with the system's message, which
        // may be null.
        Updater.installerSaid(status, intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))
    }
}
