/*
 * Checks MainActivity's buttons and its timed screen refresh, along with the Installer and
 * ServerLog rules, under Robolectric. The tests share the ServerLog and ServerStatus singletons
 * and filesDir, so several of them reset what they read before building the activity. The
 * installer test takes one app directory through a first install, a deleted file, a changed
 * version marker and a removed directory, in that order, and each step relies on the one before.
 */
package dev.mitevio.client

import android.content.Intent
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ScreenAndRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun openStartsTheLocalSiteInABrowser() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.openButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The open button only hands this fixed address to ACTION_VIEW, and Robolectric records
        // the intent instead of opening anything.
        assertEquals("http://snet.localhost:15080/", intent.dataString)
    }

    @Test
    fun clearEmptiesTheLogItsFileAndTheView() {
        val file = File(app.filesDir, "logs/server.log")
        ServerLog.init(file)
        ServerLog.add("old line")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The view is filled by hand, so the click itself must empty it rather than a later
        // refresh.
        activity.findViewById<TextView>(R.id.logText).text = "old line"
        activity.findViewById<View>(R.id.clearButton).performClick()
        assertTrue(ServerLog.tail(10).isEmpty())
        assertEquals("", file.readText())
        assertEquals("", activity.findViewById<TextView>(R.id.logText).text.toString())
    }

    @Test
    fun tickerShowsStateMessageAndTheLogOnlyWhileShown() {
        ServerStatus.state = ServerStatus.STOPPED
        ServerStatus.message = ""
        ServerLog.clearMemory()
        ServerLog.add("a line")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        // 600 ms of looper time lets the refresh run, and the log line stays out of logText
        // because the panel is still hidden.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(600))
        assertEquals("State: Stopped", text(R.id.statusText))
        assertEquals("Default address: http://snet.localhost:15080/", text(R.id.messageText))
        assertEquals("", text(R.id.logText))

        ServerStatus.state = ServerStatus.RUNNING
        ServerStatus.message = "Serving http://snet.localhost:15080/"
        activity.findViewById<View>(R.id.logToggleButton).performClick()
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(900))
        assertEquals("State: Running", text(R.id.statusText))
        assertEquals("Serving http://snet.localhost:15080/", text(R.id.messageText))
        assertEquals("a line", text(R.id.logText))
    }

    @Test
    fun installerExtractsOnceAndAgainWhenOutOfDate() {
        val appDir = Installer.appDir(app)
        assertTrue(Installer.ensureInstalled(app))
        assertEquals("APP_NAME=Mitevio", File(appDir, ".env").readText().trim())
        assertTrue(File(appDir, "public/index.php").isFile)
        assertTrue(File(appDir, "storage/framework/sessions").isDirectory)
        val caddyfile = Installer.caddyFile(app).readText()
        // split gives one piece more than there are matches, so two root lines give three pieces,
        // and minus one is 2.
        assertEquals(2, caddyfile.split("root * ${appDir.absolutePath}/public/").size - 1)
        assertEquals(Installer.PAYLOAD_VERSION, File(app.filesDir, ".payload-version").readText())

        File(appDir, "public/index.php").delete()
        // With the marker unchanged, ensureInstalled reports false and leaves the deleted file
        // missing.
        assertFalse(Installer.ensureInstalled(app))
        assertFalse(File(appDir, "public/index.php").exists())

        File(appDir, "bootstrap/cache/routes.php").writeText("<?php")
        // An older marker forces a fresh extraction, which also removes the cache file written
        // just before.
        File(app.filesDir, ".payload-version").writeText("older")
        assertTrue(Installer.ensureInstalled(app))
        assertFalse(File(appDir, "bootstrap/cache/routes.php").exists())
        assertTrue(File(appDir, "public/index.php").isFile)

        // A missing directory triggers extraction even though the marker was not changed after the
        // last install.
        appDir.deleteRecursively()
        assertTrue(Installer.ensureInstalled(app))
        assertTrue(File(appDir, ".env").isFile)
    }

    @Test
    fun serverLogKeepsTheNewest600AndClearingBumpsTheCount() {
        ServerLog.clearMemory()
        repeat(601) { ServerLog.add("line $it") }
        assertEquals(600, ServerLog.tail(1000).size)
        assertEquals("line 1", ServerLog.tail(1000).first())
        assertEquals(listOf("line 599", "line 600"), ServerLog.tail(2))
        val count = ServerLog.appendedCount()
        ServerLog.clearMemory()
        // Clearing raises appendedCount by one, so a clear counts as a change even though no line
        // was added.
        assertEquals(count + 1, ServerLog.appendedCount())
        assertTrue(ServerLog.tail(10).isEmpty())
    }
}
