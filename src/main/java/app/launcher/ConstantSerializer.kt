/*
 * Serializes a fixed value as an empty object: serialize writes only the opening and closing of
 * the named structure and ignores the value passed in, and deserialize reads that same empty
 * structure and returns the constructor's value.
 */
package app.launcher

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

class ConstantSerializer<T>(serialName: String, private val value: T) : KSerializer<T> {
    /**
     * Building the descriptor uses internal serialization API, which is why the opt-in is needed.
     */
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor(serialName, StructureKind.OBJECT)

    override fun deserialize(decoder: Decoder): T {
        decoder.beginStructure(descriptor)
            .endStructure(descriptor)
        return value
    }

    override fun serialize(encoder: Encoder, obj: T) {
        encoder.beginStructure(descriptor)
            .endStructure(descriptor)
    }
}
