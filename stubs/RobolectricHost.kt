/*
 * Stand-in for the Android host behind the README's start command. Robolectric runs the real
 * MainActivity; this file plays only Android's part: the package manager's (libfrankenphp.so in the
 * native library folder), the activity manager's (started service intents go to one ServerService),
 * the browser's (ACTION_VIEW URLs are fetched, *.localhost mapped to the loopback) and the
 * notification shade's. Real time passes while the main looper runs. Commands come from stdin.
 */
package dev.mitevio.client

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import kotlin.system.exitProcess

class AndroidHost {
    val app = RuntimeEnvironment.getApplication()
    var service: ServiceController<ServerService>? = null
    private var startId = 0

    /** Puts the stand-in binary where the service looks for it, as the package manager would. */
    fun installBinary() {
        val info = app.applicationInfo
        if (info.nativeLibraryDir == null) info.nativeLibraryDir = File(app.dataDir, "lib").absolutePath
        val lib = File(info.nativeLibraryDir, "libfrankenphp.so")
        lib.parentFile.mkdirs()
        File("stubs/frankenphp").copyTo(lib, overwrite = true)
        lib.setExecutable(true)
    }

    /** Lets real time pass while the main looper runs and started intents are handed on. */
    fun pass(millis: Long, onActivity: (Intent) -> Unit = {}) {
        val end = System.currentTimeMillis() + millis
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            dispatch(onActivity)
            Thread.sleep(50)
        } while (System.currentTimeMillis() < end)
    }

    fun dispatch(onActivity: (Intent) -> Unit = {}) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val current = service
            // On Android, stopSelf with no pending start destroys the service right away. Here a
            // self-stopped service is destroyed and rebuilt only when the next started intent
            // arrives.
            if (current == null || shadowOf(current.get()).isStoppedBySelf) {
                current?.destroy()
                service = Robolectric.buildService(ServerService::class.java, intent).create()
            }
            service!!.withIntent(intent).startCommand(0, ++startId)
        }
        while (true) onActivity(shadow.nextStartedActivity ?: break)
    }

    fun notification() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
}

@RunWith(RobolectricTestRunner::class)
class RobolectricHost {
    private val host = AndroidHost()
    private val buttons = mapOf(
        "start" to R.id.startButton, "stop" to R.id.stopButton, "open" to R.id.openButton,
        "clear" to R.id.clearButton, "log" to R.id.logToggleButton,
    )

    @Test
    fun run() {
        host.installBinary()
        var screen = open()
        show(screen)
        val input = System.`in`.bufferedReader()
        while (true) {
            val words = (input.readLine() ?: "quit").trim().split(Regex("\\s+"))
            if (words[0].isEmpty()) continue
            println("> ${words.joinToString(" ")}")
            val button = buttons[words[0]]
            when (words[0]) {
                in buttons -> screen.get().findViewById<View>(button!!).performClick()
                "restart" -> { screen.pause().stop().destroy(); screen = open() }
                "notification" -> host.notification()?.contentIntent?.send() ?: println("no notification")
                "wait" -> host.pass(((words.getOrNull(1)?.toDoubleOrNull() ?: 1.0) * 1000).toLong(), ::handle)
                "quit" -> {
                    if (ServerStatus.state == ServerStatus.RUNNING || ServerStatus.state == ServerStatus.STARTING) {
                        screen.get().findViewById<View>(buttons.getValue("stop")).performClick()
                        var waited = 0
                        while (ServerStatus.state != ServerStatus.STOPPED && waited++ < 100) host.pass(100, ::handle)
                    }
                    host.pass(600, ::handle)
                    show(screen)
                    screen.pause().stop().destroy()
                    return
                }
                else -> println("unknown command: ${words[0]}")
            }
            host.pass(600, ::handle)
            show(screen)
        }
    }

    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** The browser for ACTION_VIEW; any other started activity is named. */
    private fun handle(intent: Intent) {
        val uri = intent.data
        if (intent.action != Intent.ACTION_VIEW || uri == null) {
            println("started activity: ${intent.component?.className ?: intent}")
            return
        }
        val host = if (uri.host == "localhost" || uri.host!!.endsWith(".localhost")) "127.0.0.1" else uri.host
        println("browser: GET $uri")
        try {
            // The request is rebuilt from scheme, host, port and path only, so any query in the
            // viewed URI is dropped, unlike a browser, which sends the query with the request.
            val connection = URL(uri.scheme, host, uri.port, uri.path ?: "/").openConnection() as HttpURLConnection
            val code = connection.responseCode
            val body = (if (code < 400) connection.inputStream else connection.errorStream)?.bufferedReader()?.readText()
            println("HTTP $code\n${body ?: ""}")
        } catch (e: Exception) {
            println("browser error: $e")
        }
    }

    private fun show(screen: ActivityController<MainActivity>) {
        val activity = screen.get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        val shown = activity.findViewById<View>(R.id.logScroll).visibility == View.VISIBLE
        println("statusText: ${text(R.id.statusText)}")
        println("messageText: ${text(R.id.messageText)}")
        println("log toggle: ${text(R.id.logToggleButton)}, log panel ${if (shown) "shown" else "hidden"}")
        if (shown) println("logText:\n${text(R.id.logText)}")
        val n = host.notification()
        println(if (n == null) "notification: none" else "notification: ${n.extras.getCharSequence("android.title")}: ${n.extras.getCharSequence("android.text")}")
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore().run(RobolectricHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
