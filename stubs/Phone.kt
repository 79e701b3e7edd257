// Stand-in for the phone: starts the real app under Robolectric (RemoteApp from the manifest, then
// MainActivity) with the keystore and installer stand-ins, does the host's part that Robolectric
// leaves undone (starts and stops the service the app asks for, finishes a committed install,
// opens a tapped notification), prints the screen whenever it changes and takes typed lines.
package stubs

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageInstaller
import android.os.Looper
import com.dravizo.sessioncaptain.remote.LinkService
import com.dravizo.sessioncaptain.remote.MainActivity
import com.dravizo.sessioncaptain.remote.Screen
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class Phone {
    @Test fun run() {
        val typed = LinkedBlockingQueue<String>()
        thread(isDaemon = true) { generateSequence(::readLine).forEach(typed::put); typed.put("quit") }
        PhoneKeyStore.install()
        val app = RuntimeEnvironment.getApplication()
        // The user allows the app's notifications when it asks.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup())
        var service: ServiceController<LinkService>? = null
        var starts = 0
        var shown = ""
        var posted = 0
        var visible = true
        println("type HINT: TEXT | tap LABEL | hide | show | notification | quit")
        while (true) {
            val line = typed.poll(50, TimeUnit.MILLISECONDS)?.trim()
            val (word, rest) = (line ?: "").split(" ", limit = 2).let { it[0] to it.getOrElse(1) { "" } }
            when (word) {
                "" -> {}
                "type" -> runCatching { screen.type(rest.substringBefore(":").trim(), rest.substringAfter(":").trim()) }
                    .onFailure { println("No field \"${rest.substringBefore(":")}\"") }
                "tap" -> runCatching { screen.tap(rest) }.onFailure { println("No button \"$rest\"") }
                "hide" -> if (visible) { screen.controller.pause().stop(); visible = false }
                "show" -> if (!visible) { screen.controller.restart().resume(); visible = true }
                "notification" -> nm.allNotifications.lastOrNull()?.contentIntent?.let {
                    // A tapped notification's content intent is always handed to MainActivity as a
                    // new intent, whatever component it targets; a phone sends it to that target.
                    screen.controller.newIntent(shadowOf(it).savedIntent)
                    if (!visible) { screen.controller.restart().resume(); visible = true }
                } ?: println("No notification")
                "quit" -> break
                else -> println("type HINT: TEXT | tap LABEL | hide | show | notification | quit")
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Every service start is taken as a start of LinkService, whatever component the
            // intent names, and a second start reuses the created instance; a phone starts the
            // component the intent targets.
            shadowOf(app).nextStartedService?.let { intent ->
                service = (service ?: Robolectric.buildService(LinkService::class.java, intent).create())
                    .also { it.startCommand(0, ++starts) }
            }
            // Any stopped service destroys the one LinkService held here, whichever service was
            // stopped.
            if (shadowOf(app).nextStoppedService != null) { service?.destroy(); service = null }
            Installer.finish(PackageInstaller.STATUS_SUCCESS)
            nm.allNotifications.drop(posted).forEach {
                println("Notification: ${it.extras.getCharSequence("android.title")}: ${it.extras.getCharSequence("android.text")}")
            }
            posted = nm.allNotifications.size
            val now = screen.text()
            if (now != shown) { shown = now; println("---- screen ----\n$now") }
        }
        screen.controller.pause().stop().destroy()
    }
}

fun main() {
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val result = JUnitCore().run(Phone::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
