package app.launcher

import okio.BufferedSource
import okio.Sink
import okio.Source
import okio.buffer

/**
 * Wraps this Sink as a ByteSink.
 */
internal fun Sink.bufferedSink(): ByteSink = RealByteSink(this)

/**
 * Wraps this Source as a BufferedSource.
 */
internal fun Source.bufferedSource(): BufferedSource = buffer()
