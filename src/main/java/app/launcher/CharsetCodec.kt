package app.launcher

/**
 * Encoding and decoding share one charset, so a decode of encode returns the original text.
 */
object CharsetCodec {
    @JvmStatic
    fun encode(text: String): ByteArray = text.toByteArray(StringCharset.charset)

    @JvmStatic
    fun decode(bytes: ByteArray): String = String(bytes, StringCharset.charset)
}
