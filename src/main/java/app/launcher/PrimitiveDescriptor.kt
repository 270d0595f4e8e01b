/*
 * A SerialDescriptor for a single primitive value, with no elements: every element query throws
 * IllegalStateException. Two descriptors are equal when their serial name and kind match, so
 * descriptors built separately for the same type compare equal.
 */
package app.launcher

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SealedSerializationApi
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor

/**
 * Descriptor of a primitive value: a serial name and a primitive kind, with no elements.
 */
@OptIn(ExperimentalSerializationApi::class, SealedSerializationApi::class)
class PrimitiveDescriptor(override val serialName: String, override val kind: PrimitiveKind) : SerialDescriptor {
    override val elementsCount: Int get() = 0

    override fun getElementName(index: Int): String = noElements()
    override fun getElementIndex(name: String): Int = noElements()
    override fun isElementOptional(index: Int): Boolean = noElements()
    override fun getElementDescriptor(index: Int): SerialDescriptor = noElements()
    override fun getElementAnnotations(index: Int): List<Annotation> = noElements()

    override fun equals(other: Any?): Boolean =
        this === other || other is PrimitiveDescriptor && serialName == other.serialName && kind == other.kind

    /**
     * Built from the same two fields that equals compares, so equal descriptors hash alike.
     */
    override fun hashCode(): Int = serialName.hashCode() + 31 * kind.hashCode()

    override fun toString(): String = "PrimitiveDescriptor($serialName)"

    /**
     * The Nothing return type lets this one helper serve every element accessor, whatever type it
     * declares.
     */
    private fun noElements(): Nothing = throw IllegalStateException("Primitive descriptor does not have elements")
}
