package example

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import com.renrinex.android.asdk.core.ASDKManager
import com.unity3d.player.UnityPlayer
import host.HostRegistry
import java.io.PrintStream
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.JalnotroStoreApp
import standin.StandInServer

/**
 * The game's side under Robolectric: an app whose manifest points the SDK at the stand-in server
 * and whose signature the server knows, a running Activity as UnityPlayer.currentActivity, and
 * the messages the SDK sends to Unity, caught as the Unity stand-in prints them.
 */
class GameHost(val server: StandInServer = StandInServer.start()) {
    /** Each UnitySendMessage as "Method message". */
    val messages = LinkedBlockingQueue<String>()
    /** The game's activity, started and resumed; its controller plays the user leaving and returning. */
    val controller: ActivityController<Activity>
    val activity: Activity

    /** The jalnotro store app, installed on this device, with its billing backend on the server. */
    val jalnotroStore = JalnotroStoreApp(RuntimeEnvironment.getApplication(), server.jalnotro)

    init {
        // The original stream is kept, so every line is still printed.
        val out = System.out
        System.setOut(object : PrintStream(out, true) {
            override fun println(x: String?) {
                super.println(x)
                // A line such as "UnitySendMessage A B c" is queued as "B c": the first two words
                // are dropped.
                if (x != null && x.startsWith("UnitySendMessage ")) {
                    messages.add(x.substringAfter(' ').substringAfter(' '))
                }
            }
        })
        // a fresh game process: no hosts from an earlier server
        HostRegistry.bizHosts.clear()
        HostRegistry.reportHosts.clear()
        val app = RuntimeEnvironment.getApplication()
        // This is Robolectric's mutable package info, so the metadata and signature set here are
        // what the SDK reads through PackageManager.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // Existing metadata is kept; only these four keys are added or overwritten.
        info.applicationInfo.metaData = (info.applicationInfo.metaData ?: Bundle()).apply {
            putString(ASDKManager.META_INIT_HOST, "${server.url}/asdk")
            putString("ru.jalnotro.sdk.BASE_URL", server.url)
            putString(ASDKManager.META_DIAG_ENV, "${server.url}/")
            putString(ASDKManager.META_DIAG_APP_KEY, StandInServer.DEMO_DIAG_KEY)
        }
        @Suppress("DEPRECATION")
        info.signatures = arrayOf(Signature(StandInServer.DEMO_CERT))
        // Android creates the manifest's content providers as the process starts (lifecycle-process's
        // initializer among them); Robolectric does not
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            // Each provider class is loaded by name and registered under its manifest authority.
            Robolectric.setupContentProvider(Class.forName(it.name).asSubclass(ContentProvider::class.java), it.authority)
        }
        // setup() runs create, start, postCreate, resume and visible.
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        activity = controller.get()
        UnityPlayer.currentActivity = activity
    }

    /** Runs after each turn of the main looper: the OS's part (see Screens). */
    var everyTurn: () -> Unit = {}

    /** Runs the main looper, its clock going as the real one does, until [done] holds or the time is up. */
    fun runUntil(timeoutMs: Long = 20_000, done: () -> Boolean): Boolean {
        // Each turn idles the looper by exactly the wall time since the last turn, e.g. 12 ms
        // apart gives 12 ms of looper time, so delayed posts fire on time.
        var now = System.currentTimeMillis()
        val end = now + timeoutMs
        while (now < end) {
            val last = now
            now = System.currentTimeMillis()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last))
            everyTurn()
            // done is checked after everyTurn, so a condition met by the OS step ends the loop in
            // the same turn.
            if (done()) return true
            // The short sleep lets other threads progress between turns.
            Thread.sleep(10)
        }
        return false
    }

    /** The next message to Unity whose method is one of [methods] ("Method message"). */
    fun await(vararg methods: String, timeoutMs: Long = 20_000): String? {
        var found: String? = null
        runUntil(timeoutMs) {
            // Drains the queue until a match; messages for other methods are discarded.
            while (found == null) {
                val m = messages.poll() ?: break
                if (methods.any { m.startsWith("$it ") }) found = m
            }
            found != null
        }
        return found
    }

    /** Waits for the SDK's init to end; true when it succeeded. */
    fun awaitInit(): Boolean {
        // A null initJob counts as finished.
        runUntil { ASDKManager.initJob.let { it == null || it.isCompleted } }
        return ASDKManager.initContextSucceeded
    }

    /** The person leaves the game for another app and comes back to it ([away] is done meanwhile). */
    fun leaveAndReturn(away: () -> Unit = {}) {
        controller.pause().stop()
        // the app counts as in the background 700 ms after its last screen stopped
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        away()
        controller.restart().resume()
    }
}
