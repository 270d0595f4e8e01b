/*
 * Adapts an okio Sink to ByteSink by wrapping it in one BufferedSink and forwarding each call to
 * it. Write calls return this sink so they can be chained. Bytes stay in the buffer until emit,
 * emitCompleteSegments, flush or close pushes them on.
 */
package app.launcher

import java.nio.ByteBuffer
import okio.Buffer
import okio.BufferedSink
import okio.ByteString
import okio.Sink
import okio.Source
import okio.Timeout
import okio.buffer

/**
 * ByteSink over a sink: writes gather in an okio buffer and reach the sink on emit, flush or close.
 */
internal class RealByteSink(sink: Sink) : ByteSink {
    private val out: BufferedSink = sink.buffer()

    /**
     * emit pushes all buffered bytes to the sink without flushing it. emitCompleteSegments pushes
     * only full segments and leaves a partial tail buffered.
     */
    override fun emit() = apply { out.emit() }
    override fun emitCompleteSegments() = apply { out.emitCompleteSegments() }
    override fun flush() = out.flush()
    override fun writeAll(source: Source): Long = out.writeAll(source)
    override fun writeByte(b: Int) = apply { out.writeByte(b) }
    override fun writeShort(s: Int) = apply { out.writeShort(s) }
    override fun writeInt(i: Int) = apply { out.writeInt(i) }
    override fun writeLong(v: Long) = apply { out.writeLong(v) }
    override fun writeDecimalLong(v: Long) = apply { out.writeDecimalLong(v) }
    override fun writeUtf8(string: String) = apply { out.writeUtf8(string) }
    override fun writeUtf8Range(string: String, beginIndex: Int, endIndex: Int) = apply { out.writeUtf8(string, beginIndex, endIndex) }
    override fun writeByteString(byteString: ByteString) = apply { out.write(byteString) }
    override fun writeBytes(source: ByteArray) = apply { out.write(source) }
    override fun writeBytesRange(source: ByteArray, offset: Int, byteCount: Int) = apply { out.write(source, offset, byteCount) }
    /**
     * The buffer itself is exposed. Bytes written to it directly reach the sink only at the next
     * emit, flush or close.
     */
    override fun buffer(): Buffer = out.buffer
    override fun write(source: Buffer, byteCount: Long) = out.write(source, byteCount)
    override fun write(src: ByteBuffer): Int = out.write(src)
    override fun isOpen(): Boolean = out.isOpen
    override fun timeout(): Timeout = out.timeout()
    /**
     * Closing writes any buffered bytes before closing the underlying sink.
     */
    override fun close() = out.close()
    override fun toString() = "buffer($out)"
}
