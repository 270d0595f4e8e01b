/*
 * Pairs the JsonNull value with a serializer that runs an encoder or decoder check before writing
 * or reading the null token. Its descriptor reuses JsonNull's qualified name.
 */
package app.launcher

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.SerialKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonNull

/**
 * Always writes a JSON null and reads only a null, so every decode yields the single
 * JsonNull object.
 */
object JsonNullSerializer : KSerializer<JsonNull> {
    override fun serialize(encoder: Encoder, value: JsonNull) {
        encoder.assertJsonEncoder()
        encoder.encodeNull()
    }

    override fun deserialize(decoder: Decoder): JsonNull {
        decoder.assertNullDecoder()
        decoder.decodeNull()
        // JsonNull is a Kotlin object, so each decode returns the same instance, and callers may
        // compare it by identity.
        return JsonNull
    }

    /**
     * buildSerialDescriptor is marked internal API in kotlinx.serialization, so this opt-in is
     * required for it to compile.
     */
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("kotlinx.serialization.json.JsonNull", SerialKind.ENUM)
}
