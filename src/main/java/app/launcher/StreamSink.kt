package app.launcher

import java.io.OutputStream
import okio.Buffer
import okio.Sink
import okio.Timeout

/**
 * Sink writing to an OutputStream; every write checks the timeout first.
 */
class StreamSink(private val out: OutputStream, private val timeout: Timeout) : Sink {
    override fun write(source: Buffer, byteCount: Long) {
        // The timeout is checked only before writing; a write that is already blocking is not
        // interrupted here.
        timeout.throwIfReached()
        source.writeTo(out, byteCount)
    }

    override fun flush() = out.flush()

    override fun close() = out.close()

    override fun timeout(): Timeout = timeout

    override fun toString() = "sink($out)"
}
