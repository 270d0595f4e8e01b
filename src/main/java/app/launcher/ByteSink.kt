/*
 * Declares a byte sink that is both an okio Sink and a NIO WritableByteChannel, so one object
 * serves either API; its write methods return the sink itself so calls can be chained, and
 * buffer() exposes its okio Buffer.
 */
package app.launcher

import java.nio.channels.WritableByteChannel
import okio.Buffer
import okio.ByteString
import okio.Sink
import okio.Source

interface ByteSink : Sink, WritableByteChannel {
    fun emit(): ByteSink
    fun emitCompleteSegments(): ByteSink

    override fun flush()

    fun writeAll(source: Source): Long
    fun writeByte(b: Int): ByteSink
    fun writeShort(s: Int): ByteSink
    fun writeInt(i: Int): ByteSink
    fun writeLong(v: Long): ByteSink
    fun writeDecimalLong(v: Long): ByteSink

    fun writeUtf8(string: String): ByteSink
    fun writeUtf8Range(string: String, beginIndex: Int, endIndex: Int): ByteSink

    fun writeByteString(byteString: ByteString): ByteSink
    fun writeBytes(source: ByteArray): ByteSink
    fun writeBytesRange(source: ByteArray, offset: Int, byteCount: Int): ByteSink

    fun buffer(): Buffer
}
