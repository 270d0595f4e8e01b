/*
 * Converts text to and from bytes, always as UTF-8, regardless of platform default.
 */
package app.launcher

object CharsetCodec {
    @JvmStatic
    fun encode(text: String): ByteArray = text.toByteArray(Charsets.UTF_8)

    @JvmStatic
    fun decode(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)
}
