/*
 * Drives ServerService through AndroidHost and checks the resulting ServerStatus, notification and
 * local HTTP server. send queues prefixed action intents and then delivers them all in one
 * dispatch. waitFor lets real time pass in 100 ms rounds until the wanted state appears. Tests
 * that launch the binary stop it again so that port 15080 is free for the next test, and reset
 * clears the shared status and log before each test.
 */
package dev.mitevio.client

import android.app.Notification
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class ServerServiceTest {
    private val host = AndroidHost()

    @Before
    fun reset() {
        ServerStatus.state = ServerStatus.STOPPED
        ServerStatus.message = ""
        ServerLog.clearMemory()
    }

    /**
     * All intents are queued before a single dispatch, so STOP and START reach the service back to
     * back.
     */
    private fun send(vararg actions: String) {
        for (action in actions) host.app.startService(Intent(host.app, ServerService::class.java).setAction("dev.mitevio.client.action.$action"))
        host.dispatch()
    }

    private fun waitFor(state: String, message: String? = null) {
        var rounds = 0
        // This runs at most 150 rounds of at least 100 ms each, a null message matches any
        // message, and the asserts below report the state actually reached.
        while ((ServerStatus.state != state || message != null && ServerStatus.message != message) && rounds++ < 150) host.pass(100)
        assertEquals(state, ServerStatus.state)
        if (message != null) assertEquals(message, ServerStatus.message)
    }

    private fun notificationText() = host.notification()!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()
    /**
     * Infix and binds tighter than !=, so this tests the ongoing bit of the latest notification's
     * flags.
     */
    private fun ongoing() = host.notification()!!.flags and Notification.FLAG_ONGOING_EVENT != 0

    @Test
    fun startServesTheBundledPageInTheForeground() {
        host.installBinary()
        send("START")
        try {
            waitFor(ServerStatus.RUNNING)
            assertEquals("Serving http://snet.localhost:15080/", ServerStatus.message)
            assertEquals("Running — http://snet.localhost:15080/", notificationText())
            assertTrue(ongoing())
            assertTrue(shadowOf(host.service!!.get()).lastForegroundNotification != null)
            // Fetching over loopback shows that the process really serves the bundled page, not
            // just that the status says so.
            assertTrue(URL("http://127.0.0.1:15080/").readText().contains("<h1>Mitevio</h1>"))
        } finally {
            send("STOP")
            waitFor(ServerStatus.STOPPED)
        }
    }

    @Test
    fun stopEndsTheServerProcess() {
        host.installBinary()
        send("START")
        waitFor(ServerStatus.RUNNING)
        send("STOP")
        waitFor(ServerStatus.STOPPED)
        assertEquals("Server stopped", ServerStatus.message)
        assertEquals("Stopped", notificationText())
        assertFalse(ongoing())
        assertTrue(runCatching { URL("http://127.0.0.1:15080/").readText() }.isFailure)

        // A start while the stop is under way keeps its own status and runs on. The log is cleared
        // so that each run is ready only on its own process's line.
        ServerLog.clearMemory()
        send("START")
        waitFor(ServerStatus.RUNNING)
        ServerLog.clearMemory()
        // 300 ms after the paired STOP and START, the state must still be STARTING rather than the
        // STOPPED left by the earlier stop.
        send("STOP", "START")
        host.pass(300)
        assertEquals(ServerStatus.STARTING, ServerStatus.state)
        waitFor(ServerStatus.RUNNING)
        // The extra wait gives the earlier stop time to post a late notification before the text
        // is checked.
        host.pass(500)
        assertEquals("Running — http://snet.localhost:15080/", notificationText())
        assertTrue(URL("http://127.0.0.1:15080/").readText().contains("<h1>Mitevio</h1>"))
        send("STOP")
        waitFor(ServerStatus.STOPPED)
    }

    @Test
    fun tappingTheNotificationOpensTheScreen() {
        send("STOP")
        host.notification()!!.contentIntent.send()
        assertEquals(MainActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
    }

    @Test
    fun stopWithoutAProcessIsStoppedAtOnce() {
        // RUNNING is set with no process behind it, so STOP must settle within the single dispatch
        // without any waiting.
        ServerStatus.state = ServerStatus.RUNNING
        send("STOP")
        assertEquals(ServerStatus.STOPPED, ServerStatus.state)
        assertEquals("Server stopped", ServerStatus.message)
    }

    @Test
    fun aSecondStartWhileRunningStartsNoSecondProcess() {
        host.installBinary()
        send("START", "START")
        try {
            waitFor(ServerStatus.RUNNING)
            send("START")
            host.pass(1000)
            // Three starts but only one exec: line shows that the later starts reused the running
            // process.
            assertEquals(1, ServerLog.tail(600).count { it.startsWith("exec:") })
            assertEquals(ServerStatus.RUNNING, ServerStatus.state)
        } finally {
            send("STOP")
            waitFor(ServerStatus.STOPPED)
        }
    }

    @Test
    fun startFailsWithoutTheBinaryOrWhenItExitsAtOnce() {
        // Falls back to dataDir/lib when no native library folder is set, then pins that folder so
        // the service looks in the same place.
        val lib = File(host.app.applicationInfo.nativeLibraryDir ?: File(host.app.dataDir, "lib").path, "libfrankenphp.so")
        host.app.applicationInfo.nativeLibraryDir = lib.parent
        lib.delete()
        send("START")
        waitFor(ServerStatus.STOPPED, "frankenphp binary missing from installed app (ABI not supported?)")

        lib.parentFile!!.mkdirs()
        // A script that exits with code 3 makes the binary die at once, and the failure message
        // must carry that code.
        lib.writeText("#!/bin/sh\nexit 3\n")
        lib.setExecutable(true)
        send("START")
        waitFor(ServerStatus.STOPPED, "frankenphp exited with code 3 (see logs)")
        host.pass(300) // fail() sets the message just before it posts the notification
        assertEquals("Error: frankenphp exited with code 3 (see logs)", notificationText())
    }
}
