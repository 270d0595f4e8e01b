/*
 * Serializes a String as a primitive string, writing it through encodeString and reading it back
 * through decodeString without changing the value.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object StringSerializer : KSerializer<String> {
    /**
     * The STRING primitive kind tells formats to encode the value as a plain string.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveDescriptor("kotlin.String", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
    override fun deserialize(decoder: Decoder): String = decoder.decodeString()
}
