/*
 * Serializes maps by leaving the entry loop to AbstractMapSerializer and supplying LinkedHashMap
 * as the builder, so decoding keeps the order in which entries arrive.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.mapSerialDescriptor

class MapSerializer<K, V>(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>) :
        AbstractMapSerializer<K, V, LinkedHashMap<K, V>>(keySerializer, valueSerializer) {
    @OptIn(ExperimentalSerializationApi::class)
    override val descriptor: SerialDescriptor = mapSerialDescriptor(keySerializer.descriptor, valueSerializer.descriptor)

    override fun newBuilder(): LinkedHashMap<K, V> = LinkedHashMap()

    override fun Map<K, V>.sizeOf(): Int = size

    override fun Map<K, V>.entryIterator(): Iterator<Map.Entry<K, V>> = entries.iterator()

    /**
     * An existing LinkedHashMap is reused as it is, while any other map is copied into a new one.
     */
    override fun Map<K, V>.toLinkedMap(): LinkedHashMap<K, V> = this as? LinkedHashMap<K, V> ?: LinkedHashMap(this)

    /**
     * Left empty because LinkedHashMap grows on insert, so no pre-sizing is done.
     */
    override fun setCapacity(builder: LinkedHashMap<K, V>, size: Int) {}

    override fun LinkedHashMap<K, V>.builderSize(): Int = size

    override fun LinkedHashMap<K, V>.finishBuilder(): Map<K, V> = this
}
