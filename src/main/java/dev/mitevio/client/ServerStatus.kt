/*
 * Holds the process-wide state label and message; volatile so worker-thread writes become visible
 * to other threads.
 */
package dev.mitevio.client

/**
 * Minimal, process-wide server status shared with [ServerService].
 */
object ServerStatus {
    const val STOPPED = "Stopped"
    const val STARTING = "Starting"
    const val RUNNING = "Running"
    const val STOPPING = "Stopping"

    @Volatile var state: String = STOPPED
    @Volatile var message: String = ""
}
