package app.launcher

import java.io.IOException
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.logging.Level
import java.util.logging.Logger
import okio.AsyncTimeout

/**
 * Watchdog of a socket's streams: when a read or write runs past its deadline, the socket is
 * closed so the blocked call returns.
 */
class SocketAsyncTimeout(private val socket: Socket) : AsyncTimeout() {
    override fun newTimeoutException(cause: IOException?): IOException {
        val timeout = SocketTimeoutException("timeout")
        if (cause != null) timeout.initCause(cause)
        return timeout
    }

    override fun timedOut() {
        try {
            // Closing the socket makes the blocked read or write fail, which ends the wait.
            socket.close()
        } catch (e: Exception) {
            logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
        } catch (e: AssertionError) {
            // Android may fail with getsockname on an already closed socket.
            if (e.isSocketNameError()) {
                logger.log(Level.WARNING, "Failed to close timed out socket $socket", e)
            } else {
                // Any other assertion error propagates; only the socket-name error is logged like
                // an ordinary exception.
                throw e
            }
        }
    }

    private companion object {
        val logger: Logger = Logger.getLogger("okio.Okio")
    }
}
