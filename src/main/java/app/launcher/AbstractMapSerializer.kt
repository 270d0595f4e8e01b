/*
 * Writes each entry of a map as a key element followed by its value element, and reads them back
 * with either a sequential or an index-driven decoder. Subclasses supply the size, the entry
 * iterator and the builder operations. Reading always goes through merge, which starts from an
 * optional earlier map. Each pair of elements is written and read by a single key-then-value step,
 * and on input the value is checked to sit at the index right after its key.
 */
package app.launcher

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a map as alternating key and value elements (key at an even index, its value right
 * after); decoding puts each pair into a builder map.
 */
abstract class AbstractMapSerializer<K, V, B : MutableMap<K, V>>(
    private val keySerializer: KSerializer<K>,
    private val valueSerializer: KSerializer<V>,
) : KSerializer<Map<K, V>> {
    protected abstract fun newBuilder(): B
    protected abstract fun Map<K, V>.sizeOf(): Int
    protected abstract fun Map<K, V>.entryIterator(): Iterator<Map.Entry<K, V>>
    protected abstract fun Map<K, V>.toLinkedMap(): B
    protected abstract fun setCapacity(builder: B, size: Int)
    protected abstract fun B.builderSize(): Int
    protected abstract fun B.finishBuilder(): Map<K, V>

    override fun serialize(encoder: Encoder, value: Map<K, V>) {
        val size = value.sizeOf()
        val composite = encoder.beginCollection(descriptor, size)
        // The index counts keys and values together, so a map with 3 entries uses element indices
        // 0 through 5.
        var index = 0
        val iterator = value.entryIterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            composite.encodeSerializableElement(descriptor, index++, keySerializer, entry.key)
            composite.encodeSerializableElement(descriptor, index++, valueSerializer, entry.value)
        }
        composite.endStructure(descriptor)
    }

    override fun deserialize(decoder: Decoder): Map<K, V> = merge(decoder, null)

    /** Reads the encoded entries on top of [previous] (or into a new map); a repeated key keeps its last value. */
    @OptIn(ExperimentalSerializationApi::class)
    fun merge(decoder: Decoder, previous: Map<K, V>?): Map<K, V> {
        // Entries decoded later are put on top of whatever previous holds, through toLinkedMap;
        // without a previous map, an empty builder from newBuilder is used.
        val builder = previous?.toLinkedMap() ?: newBuilder()
        val composite = decoder.beginStructure(descriptor)
        if (composite.decodeSequentially()) {
            val size = composite.decodeCollectionSize(descriptor)
            // Capacity covers the entries already present plus the incoming ones; for example, 2
            // existing plus 3 decoded gives 5.
            setCapacity(builder, builder.builderSize() + size)
            // Entry i has its key at index 2i and its value at 2i+1; for i = 2, these are 4 and 5.
            for (i in 0 until size) readEntry(composite, i * 2, builder, false)
        } else {
            while (true) {
                val index = composite.decodeElementIndex(descriptor)
                if (index == CompositeDecoder.DECODE_DONE) break
                // Here the decoder returns the key's index, and readEntry then asks for the
                // value's index and checks it.
                readEntry(composite, index, builder, true)
            }
        }
        composite.endStructure(descriptor)
        return builder.finishBuilder()
    }

    private fun readEntry(decoder: CompositeDecoder, index: Int, builder: B, checkIndex: Boolean) {
        val key = decoder.decodeSerializableElement(descriptor, index, keySerializer)
        val valueIndex = if (checkIndex) {
            decoder.decodeElementIndex(descriptor).also {
                // If the decoder returns any index other than key + 1, this throws
                // IllegalArgumentException; a key at 4 needs its value at 5.
                require(it == index + 1) { "Value must follow key in a map, index for key: $index, returned index for value: $it" }
            }
        } else {
            index + 1
        }
        // Assigning by key replaces any earlier value, so a repeated key keeps the value decoded
        // last.
        builder[key] = decoder.decodeSerializableElement(descriptor, valueIndex, valueSerializer)
    }
}
