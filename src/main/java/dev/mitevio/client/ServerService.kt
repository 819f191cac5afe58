/*
 * Runs a bundled frankenphp executable as a supervised child process inside an Android foreground
 * service. onStartCommand either stops the process or, when the shared status is neither starting
 * nor running, spawns a worker thread that installs files, launches the binary with a fixed
 * environment and waits on it. A second thread copies the process output into ServerLog, and the
 * startup check polls that log for readiness lines. ServerStatus carries state and message across
 * these threads, and each transition also refreshes the single notification.
 */
package dev.mitevio.client

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.io.Reader
import java.util.concurrent.TimeUnit

/**
 * Wraps the bundled frankenphp binary (shipped as a native lib) as a
 * foreground service. This service just launches and supervises the process.
 */
class ServerService : Service() {

    private var process: Process? = null
    /**
     * Set just before a requested stop so the worker's waitFor can tell a deliberate shutdown from
     * a crash; cleared on each new start.
     */
    private var userStop = false

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it; creating it
        // again with the same ID has no effect.
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Mitevio Server", NotificationManager.IMPORTANCE_LOW),
        )
        ServerLog.init(File(filesDir, "logs/server.log"))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // START_NOT_STICKY keeps the system from recreating the service after it stops itself
            // here.
            ACTION_STOP -> { stopServer(); stopSelf(); return START_NOT_STICKY }
        }
        // A repeated start intent while starting or running only returns START_STICKY and never
        // spawns a second process.
        if (ServerStatus.state != ServerStatus.RUNNING && ServerStatus.state != ServerStatus.STARTING) {
            startForeground(NOTIF_ID, buildNotification("Server starting…"))
            userStop = false
            // Set here, not only in the worker, so that a start intent right behind this one finds it.
            ServerStatus.state = ServerStatus.STARTING
            // Startup blocks on installation, polling sleeps and waitFor, so it runs off the main
            // thread.
            Thread { runServer() }.start()
        }
        return START_STICKY
    }

    private fun runServer() {
        try {
            ServerStatus.state = ServerStatus.STARTING
            ServerStatus.message = "Preparing bundled app…"
            Installer.ensureInstalled(this)
            Installer.fixPermissions(this)

            // Looks for the executable among the app's extracted native libraries; if none exists
            // for this ABI, startup fails before anything runs.
            val bin = File(applicationInfo.nativeLibraryDir, "libfrankenphp.so")
            if (!bin.isFile) { fail("frankenphp binary missing from installed app (ABI not supported?)"); return }

            ServerStatus.message = "Starting frankenphp ${bin.name}"
            ServerLog.add("exec: ${bin.absolutePath} run -c ${Installer.caddyFile(this)}")

            val pb = ProcessBuilder(
                bin.absolutePath, "run", "-c", Installer.caddyFile(this).absolutePath,
            )
            pb.directory(Installer.serverDir(this))
            // Merging stderr into stdout lets the single reader thread capture all output and
            // keeps an unread stderr pipe from filling up.
            pb.redirectErrorStream(true)
            val env = pb.environment()
            env["HOME"] = filesDir.absolutePath
            env["TMPDIR"] = Installer.tmpDir(this).absolutePath
            // Puts the native library directory ahead of the system binary directories on PATH.
            env["PATH"] = applicationInfo.nativeLibraryDir + ":/system/bin:/vendor/bin"
            env["LANG"] = "C.UTF-8"

            val p = pb.start()
            process = p
            // Output is drained on its own thread so the process cannot block on a full pipe while
            // this thread polls and later waits. A stop's destroy closes the stream under the reader,
            // which ends the reading as well.
            Thread { try { readOutput(p) } catch (e: IOException) {} }.start()

            // Poll the log (up to 60 rounds of 500 ms) for frankenphp's startup message.
            var ready = false
            // Sleeps only while the process is alive and not yet ready, so the wait is capped near
            // 60 × 500 ms = 30 s and ends at once on death or readiness.
            repeat(60) {
                if (!p.isAlive) return@repeat
                // Scans the latest 200 log lines, ignoring case, for either readiness message.
                if (ServerLog.tail(200).any {
                        it.contains("serving initial configuration", true) ||
                            it.contains("FrankenPHP started", true)
                    }) {
                    ready = true; return@repeat
                }
                Thread.sleep(500)
            }
            // The process has already exited here, so waitFor returns its exit code at once.
            if (!p.isAlive) { fail("frankenphp exited with code ${p.waitFor()} (see logs)"); return }

            // A missing readiness line within the window still counts as running; the notification
            // then says warming up.
            ServerStatus.state = ServerStatus.RUNNING
            ServerStatus.message = "Serving $HTTP_URL"
            updateNotification(if (ready) "Running — $HTTP_URL" else "Running (warming up) — $HTTP_URL")

            // Blocks this worker for the server's whole lifetime; userStop decides whether the
            // exit is reported as an error or as a normal stop.
            val code = p.waitFor()
            // A start after a stop has set the state to starting again; that run reports its own end.
            if (ServerStatus.state == ServerStatus.STARTING) return
            if (!userStop) fail("frankenphp exited with code $code (see logs)") else onStopped()
        } catch (e: Exception) {
            fail("Failed to start server: ${e.message}")
        }
    }

    private fun readOutput(p: Process) {
        // use closes the reader once readLine returns null, which happens when the process output
        // closes.
        p.inputStream.bufferedReader().use { r ->
            var line: String?
            while (r.readLine().also { line = it } != null) ServerLog.add(line!!)
        }
    }

    private fun stopServer() {
        // With no process started, only the stopped state is recorded.
        val p = process ?: run { onStopped(); return }
        ServerStatus.state = ServerStatus.STOPPING
        ServerStatus.message = "Stopping frankenphp…"
        userStop = true
        Thread {
            p.destroy()
            // Gives the process 5 s after destroy to exit before killing it forcibly; this wait is
            // why the stop runs on its own thread.
            if (!p.waitFor(5, TimeUnit.SECONDS)) p.destroyForcibly()
            if (process === p) process = null
            // A start that came in meanwhile has set the state to starting and keeps its own status.
            if (ServerStatus.state == ServerStatus.STOPPING) onStopped()
        }.start()
    }

    private fun onStopped() {
        ServerStatus.state = ServerStatus.STOPPED
        ServerStatus.message = "Server stopped"
        updateNotification("Stopped")
    }

    /**
     * Logs the error, shows it in status and notification, then stops the service.
     */
    private fun fail(msg: String) {
        ServerLog.add("ERROR: $msg")
        ServerStatus.state = ServerStatus.STOPPED
        ServerStatus.message = msg
        updateNotification("Error: $msg")
        stopSelf()
    }

    private fun updateNotification(text: String) {
        getSystemService(NotificationManager::class.java).notify(NOTIF_ID, buildNotification(text))
    }

    private fun buildNotification(text: String): Notification {
        // Tapping the notification opens MainActivity; recent Android versions require
        // PendingIntents to declare mutability, here immutable.
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Mitevio")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_stat_server)
            .setOngoing(ServerStatus.state == ServerStatus.RUNNING || ServerStatus.state == ServerStatus.STARTING)
            .setContentIntent(open)
            .build()
    }

    /**
     * Returning null means the service cannot be bound; it is controlled only through start
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val ACTION_START = "dev.mitevio.client.action.START"
        const val ACTION_STOP = "dev.mitevio.client.action.STOP"
        const val CHANNEL_ID = "mitevio_server"
        const val NOTIF_ID = 1
        const val HTTP_URL = "http://snet.localhost:15080/"
        const val HTTPS_URL = "https://snet.localhost:15443/"
    }
}
