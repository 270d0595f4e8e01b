/*
 * Wraps another okio source so that close and timeout pass to the delegate, while subclasses must
 * supply read.
 */
package app.launcher

import java.io.IOException
import okio.Source
import okio.Timeout

/**
 * A [Source] which forwards calls to another source.
 * */
abstract class ForwardingSource(@get:JvmName("delegate") val delegate: Source) : Source {
    @Throws(IOException::class)
    override fun close() {
        delegate.close()
    }

    override fun timeout(): Timeout {
        return delegate.timeout()
    }

    override fun toString(): String {
        // Prints the concrete subclass name, not ForwardingSource.
        return "${javaClass.simpleName}($delegate)"
    }
}
