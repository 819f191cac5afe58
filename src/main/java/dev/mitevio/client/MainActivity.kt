/*
 * Drives the server from a single screen. Its buttons send start and stop intents to
 * ServerService, open the local site in a browser, clear the log, and show or hide the log panel.
 * It holds no server state itself: a repeating main-thread ticker reads ServerStatus and ServerLog
 * and copies them into the views. The ticker runs only between onStart and onStop, and the log
 * panel's visibility is kept in shared preferences.
 */
package dev.mitevio.client

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var messageText: TextView
    private lateinit var logText: TextView
    private lateinit var logScroll: ScrollView
    private lateinit var logToggle: Button

    /**
     * Bound to the main looper, so ticker runs on the UI thread and can touch views directly.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself after each refresh, giving an update about every 800 ms until
     * removeCallbacks cancels it.
     */
    private val ticker = object : Runnable {
        override fun run() {
            refresh()
            handler.postDelayed(this, 800)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        statusText = findViewById(R.id.statusText)
        messageText = findViewById(R.id.messageText)
        logText = findViewById(R.id.logText)
        logScroll = findViewById(R.id.logScroll)
        logToggle = findViewById(R.id.logToggleButton)

        findViewById<Button>(R.id.startButton).setOnClickListener {
            // The notification permission exists only from API 33. The request is asynchronous, so
            // the service starts without waiting for the user's answer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
            }
            val intent = Intent(this, ServerService::class.java).setAction(ServerService.ACTION_START)
            startForegroundService(intent)
        }

        findViewById<Button>(R.id.stopButton).setOnClickListener {
            val intent = Intent(this, ServerService::class.java).setAction(ServerService.ACTION_STOP)
            // Sends the STOP action through startService instead of calling stopService, so
            // ServerService receives the action in its intent.
            startService(intent)
        }

        findViewById<Button>(R.id.openButton).setOnClickListener {
            // Swallows the failure when no app can handle the URL, for example when no browser is
            // installed.
            runCatching {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ServerService.HTTP_URL)))
            }
        }

        findViewById<Button>(R.id.clearButton).setOnClickListener {
            // Empties both the memory buffer and the file, then clears the view at once instead of
            // waiting for the next tick.
            ServerLog.clearMemory()
            ServerLog.clearFile()
            logText.text = ""
        }

        logToggle.setOnClickListener {
            val nowVisible = logScroll.visibility != View.VISIBLE
            setLogVisible(nowVisible)
            // apply saves the preference asynchronously. The value is read back in onCreate, where
            // it defaults to hidden.
            prefs().edit().putBoolean(PREF_LOG_VISIBLE, nowVisible).apply()
        }

        setLogVisible(prefs().getBoolean(PREF_LOG_VISIBLE, false))
    }

    private fun prefs() = getSharedPreferences("settings", MODE_PRIVATE)

    private fun setLogVisible(visible: Boolean) {
        logScroll.visibility = if (visible) View.VISIBLE else View.GONE
        logToggle.setText(if (visible) R.string.hide_log else R.string.show_log)
    }

    override fun onStart() {
        super.onStart()
        // The first refresh comes 500 ms after the activity becomes visible. onStop removes
        // pending runs, so hidden views are never updated.
        handler.postDelayed(ticker, 500)
    }

    override fun onStop() {
        handler.removeCallbacks(ticker)
        super.onStop()
    }

    private fun refresh() {
        statusText.text = "State: ${ServerStatus.state}"
        messageText.text = if (ServerStatus.message.isNotEmpty()) ServerStatus.message
        else "Default address: ${ServerService.HTTP_URL}"
        if (logScroll.visibility == View.VISIBLE) {
            // The log text is built only while the panel is shown, and it holds at most the newest
            // 300 lines.
            val lines = ServerLog.tail(300)
            val joined = lines.joinToString("\n")
            // Skipping identical text avoids resetting the view and jumping the scroll position on
            // every tick.
            if (logText.text.toString() != joined) {
                logText.text = joined
                // Posted so the scroll runs after the new text is laid out; scrolling at once
                // would use the old content height.
                logScroll.post { logScroll.fullScroll(ScrollView.FOCUS_DOWN) }
            }
        }
    }

    companion object {
        private const val PREF_LOG_VISIBLE = "log_visible"
    }
}
