/*
 * Builds okio sources and sinks over sockets, streams and files. For sockets, a SocketAsyncTimeout
 * wraps the stream-backed source or sink, so reads and writes are subject to its timeout. Plain
 * streams get a Timeout() with no deadline.
 */
package app.launcher

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.Socket
import okio.Sink
import okio.Source
import okio.Timeout
import okio.source

@Throws(IOException::class)
fun openInput(socket: Socket): Source {
    val timeout = SocketAsyncTimeout(socket)
    val source = StreamSource(socket.getInputStream(), timeout)
    return timeout.source(source)
}

fun wrapInput(stream: InputStream): Source {
    return StreamSource(stream, Timeout())
}

fun openFile(file: File): Source = file.inputStream().source()

@Throws(IOException::class)
fun openOutput(socket: Socket): Sink {
    val timeout = SocketAsyncTimeout(socket)
    val sink = StreamSink(socket.getOutputStream(), timeout)
    return timeout.sink(sink)
}

/**
 * True only when the error has a cause and its message mentions getsockname failed; a null message
 * yields false.
 */
fun AssertionError.isSocketNameError(): Boolean {
    return cause != null && message?.contains("getsockname failed") ?: false
}
