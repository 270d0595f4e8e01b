package app.launcher

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.mapSerialDescriptor

/**
 * Describes an object stored as a map from keys to values, under its own serial name.
 */
@OptIn(ExperimentalSerializationApi::class, SealedSerializationApi::class)
class ObjectDescriptor(
    override val serialName: String,
    keyDescriptor: SerialDescriptor,
    valueDescriptor: SerialDescriptor,
) : SerialDescriptor by mapSerialDescriptor(keyDescriptor, valueDescriptor)
