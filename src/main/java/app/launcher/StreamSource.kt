/*
 * Adapts a blocking InputStream to an okio Source, checking the timeout before each read and
 * copying what was read into the sink.
 */
package app.launcher

import java.io.IOException
import java.io.InputStream
import okio.Buffer
import okio.Source
import okio.Timeout

/**
 * Source reading from an InputStream; every read checks the timeout first.
 */
class StreamSource(private val input: InputStream, private val timeout: Timeout) : Source {
    override fun read(sink: Buffer, byteCount: Long): Long {
        if (byteCount == 0L) return 0L
        require(byteCount >= 0L) { "byteCount < 0: $byteCount" }
        timeout.throwIfReached()
        // Caps each read at 8192 bytes: a request for 100000 bytes gets at most 8192, and the
        // caller reads again.
        val bytes = ByteArray(minOf(byteCount, 8192L).toInt())
        val read = try {
            input.read(bytes)
        } catch (e: AssertionError) {
            // Only socket-name assertion errors become IOException; any other assertion error
            // propagates unchanged.
            if (e.isSocketNameError()) throw IOException(e)
            throw e
        }
        if (read == -1) return -1L
        sink.write(bytes, 0, read)
        return read.toLong()
    }

    override fun close() = input.close()

    override fun timeout(): Timeout = timeout

    override fun toString() = "source($input)"
}
