/*
 * Exercises the app's okio adapters for sockets, plain input streams and files, and its
 * ForwardingSource base class. Bytes written through the client socket's sink must arrive
 * unchanged at the accepted socket's source. Every other adapter is read back as UTF-8 text.
 */
package app.launcher

import okio.Buffer
import okio.Timeout
import okio.buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

@RunWith(RobolectricTestRunner::class)
class SocketStreamsTest {

    @Test
    fun sourcesAndSinksCarryBytesOverSocketsStreamsAndFiles() {
        // Port 0 lets the system pick a free port, and backlog 1 is enough for the single client.
        // The loopback address keeps the traffic on this machine.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { server ->
            Socket(server.inetAddress, server.localPort).use { client ->
                server.accept().use { accepted ->
                    openOutput(client).bufferedSink().writeUtf8("hello ").writeDecimalLong(42).writeByte('!'.code).emit()
                    // emit pushes the buffered bytes to the socket. readUtf8(9) reads exactly nine
                    // bytes, which is "hello " (6) plus "42" (2) plus "!" (1).
                    assertEquals("hello 42!", openInput(accepted).bufferedSource().readUtf8(9))
                }
            }
        }
        assertEquals("from a stream", wrapInput(ByteArrayInputStream("from a stream".toByteArray())).buffer().readUtf8())
        // deleteOnExit removes the temporary file when the JVM stops.
        val file = File.createTempFile("source", ".txt").apply { writeText("from a file"); deleteOnExit() }
        assertEquals("from a file", openFile(file).buffer().readUtf8())
        // A forwarding source hands timeout and close to the source it wraps.
        val timeout = Timeout()
        var closed = false
        val inner = object : okio.Source {
            override fun read(sink: Buffer, byteCount: Long) = -1L
            override fun timeout() = timeout
            override fun close() { closed = true }
        }
        // Only read is overridden, so timeout and close come from ForwardingSource itself, and
        // that is what the assertions below check.
        val forwarding = object : ForwardingSource(inner) {
            override fun read(sink: Buffer, byteCount: Long) = delegate.read(sink, byteCount)
        }
        assertSame(timeout, forwarding.timeout())
        forwarding.close()
        assertTrue(closed)
    }
}
