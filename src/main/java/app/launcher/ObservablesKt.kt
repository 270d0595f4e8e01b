package app.launcher

import okio.BufferedSource
import okio.Sink
import okio.Source
import okio.buffer

/**
 * Wraps this Flow as a ByteSink.
 */
internal fun Sink.createFlow(): ByteSink = RealByteSink(this)

/**
 * Wraps this Stream as a ByteSource.
 */
internal fun Source.createStream(): BufferedSource = buffer()
