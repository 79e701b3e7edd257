// Stand-in for the phone's package installer: Robolectric answers a committed session at once
// with no status, so this shadow keeps the session's IntentSender and [finish] delivers the
// system's result to it, as the installer does once the package is in.
package stubs

import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPackageInstaller

@Implements(PackageInstaller.Session::class)
class Installer : ShadowPackageInstaller.ShadowSession() {
    @Implementation
    override fun commit(statusReceiver: IntentSender) {
        committed = statusReceiver
    }

    companion object {
        @Volatile var committed: IntentSender? = null

        /** Delivers [status] to the last committed session; false when none waits. */
        fun finish(status: Int): Boolean {
            val sender = committed ?: return false
            committed = null
            // Only EXTRA_STATUS is sent; the platform's result also carries extras such as
            // EXTRA_STATUS_MESSAGE and EXTRA_PACKAGE_NAME.
            sender.sendIntent(RuntimeEnvironment.getApplication(), 0,
                Intent().putExtra(PackageInstaller.EXTRA_STATUS, status), null, null)
            return true
        }
    }
}
