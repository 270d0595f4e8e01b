package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.TcgnImCUG9Arn6y7Yv8F
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Always writes a JSON null and reads only a null, so every decode yields the single
 * UiGestureDecoder object.
 */
object JsonNullSerializer : KSerializer<UiGestureDecoder> {
    override fun serialize(encoder: Encoder, value: UiGestureDecoder) {
        encoder.assertNull()
        encoder.encodeNull()
    }

    override fun deserialize(decoder: Decoder): UiGestureDecoder {
        decoder.assertNullDecoder()
        decoder.decodeNull()
        return UiGestureDecoder
    }

    /**
     * Uses the serial name of kotlinx JsonNull so the descriptor matches that type.
     */
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("kotlinx.serialization.json.JsonNull", TcgnImCUG9Arn6y7Yv8F.QxBQFjIHm0lN)
}
