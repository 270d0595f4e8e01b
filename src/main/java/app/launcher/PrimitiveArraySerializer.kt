/*
 * Base for kotlinx.serialization serializers of primitive arrays. serialize asks the subclass for
 * the size, opens a collection of that size, lets the subclass write the elements and closes it.
 * deserialize turns an empty array into a GrowableBuffer, fills it element by element through
 * readElement and returns the buffer's array. Subclasses supply the empty array, the buffer, the
 * size and the per-element read and write.
 */
package app.launcher

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.listSerialDescriptor
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a primitive array as a list of its elements; decoding appends each element read to
 * a builder and returns the builder's array.
 */
abstract class PrimitiveArraySerializer<E, A, B : GrowableBuffer<A>>(primitiveSerializer: KSerializer<E>) : KSerializer<A> {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = listSerialDescriptor(primitiveSerializer.descriptor)

    protected abstract fun empty(): A
    /**
     * checkIndex is false when elements arrive in order from a sequential decoder, and true when
     * the format supplies each index.
     */
    protected abstract fun readElement(decoder: CompositeDecoder, index: Int, builder: B, checkIndex: Boolean)
    protected abstract fun toBuilder(content: A): B
    protected abstract fun collectionSize(content: A): Int
    protected abstract fun writeContent(encoder: CompositeEncoder, content: A, size: Int)

    override fun serialize(encoder: Encoder, value: A) {
        val size = collectionSize(value)
        val composite = encoder.beginCollection(descriptor, size)
        writeContent(composite, value, size)
        composite.endStructure(descriptor)
    }

    @OptIn(ExperimentalSerializationApi::class)
    override fun deserialize(decoder: Decoder): A {
        // Starting from empty() lets the single toBuilder conversion also create the buffer used
        // for decoding.
        val builder = toBuilder(empty())
        val composite = decoder.beginStructure(descriptor)
        // Formats that know the size up front decode sequentially. The buffer is grown once to
        // hold every element, and the elements are read by position.
        if (composite.decodeSequentially()) {
            val size = composite.decodeCollectionSize(descriptor)
            builder.ensureCapacity(builder.size() + size)
            for (index in 0 until size) readElement(composite, index, builder, false)
        } else {
            // Otherwise the format hands out indexes until DECODE_DONE, so the collection ends
            // only when the format says so, right away for an empty one.
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                readElement(composite, index, builder, true)
            }
        }
        // endStructure follows the last element on both paths, before the array is returned.
        composite.endStructure(descriptor)
        return builder.toArray()
    }
}
