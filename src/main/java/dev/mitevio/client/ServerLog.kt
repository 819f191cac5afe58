/*
 * Collects server output lines in a capped in-memory queue and, once init has set a file, appends
 * each line to it. Threads share the queue through synchronized blocks on the object.
 */
package dev.mitevio.client

import java.io.File

/** In-memory ring buffer of server log lines, mirrored to the log file. */
object ServerLog {
    private const val MAX_LINES = 600
    private var logFile: File? = null
    private val lines = ArrayDeque<String>()
    private var appendedTotal = 0L

    fun init(file: File) {
        logFile = file
        file.parentFile?.mkdirs()
    }

    fun add(line: String) {
        synchronized(this) {
            lines.addLast(line)
            appendedTotal++
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
        runCatching { logFile?.appendText("$line\n") }
    }

    fun appendedCount(): Long = synchronized(this) { appendedTotal }

    fun tail(count: Int): List<String> = synchronized(this) {
        if (lines.size <= count) lines.toList() else lines.drop(lines.size - count)
    }

    fun clearMemory() {
        synchronized(this) {
            lines.clear()
            // Clearing also bumps the counter, so callers comparing appendedCount see a change.
            appendedTotal++
        }
    }

    fun clearFile() {
        runCatching { logFile?.writeText("") }
    }
}
