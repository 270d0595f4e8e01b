package dralalio.launcher.util

import kotlinx.coroutines.delay

/** Retries of server calls: a growing pause between attempts, counted across one run of retries. */
object RemoteCalls {
    /**
     * Shared by every call and never reset by them; only resetRetries clears it.
     */
    @Volatile
    private var attempts = 0

    /**
     * Runs block until it returns, doubling the pause after each failure (from initialDelay, at most
     * maxDelay). A failure that shouldRetry refuses, or one after maxRetries retries, gives null.
     */
    suspend fun <T> retryWithBackoff(maxRetries: Int, initialDelay: Long, maxDelay: Long,
                                     shouldRetry: (Exception) -> Boolean, block: suspend () -> T?): T? {
        // Example: initialDelay 1000 and maxDelay 8000 give pauses of 1, 2, 4, 8, 8 seconds.
        var pause = initialDelay
        while (true) {
            try {
                // A null from block is returned as it is, not retried.
                return block()
            } catch (e: Exception) {
                if (!shouldRetry(e) || attempts >= maxRetries) return null
                attempts++
                delay(pause)
                pause = (pause * 2).coerceAtMost(maxDelay)
            }
        }
    }

    fun resetRetries() {
        attempts = 0
    }
}
