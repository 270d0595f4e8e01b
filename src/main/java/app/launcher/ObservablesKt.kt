package app.launcher

/**
 * Wraps this Flow as a ByteSink.
 */
internal fun Flow.createFlow(): ByteSink = RealByteSink(this)

/**
 * Wraps this Stream as a ByteSource.
 */
internal fun Stream.createStream(): ByteSource = RealByteSource(this)
