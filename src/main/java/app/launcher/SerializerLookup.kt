/*
 * Looks up polymorphic serializers, by runtime value when encoding or by serialized class name
 * when decoding. It can copy its registrations into a module collector. Being sealed, its
 * subclasses are limited to this module.
 */
package app.launcher

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.modules.SerializersModuleCollector
import kotlin.reflect.KClass

sealed class SerializerLookup {
    abstract fun <Base : Any> getPolymorphic(baseClass: KClass<in Base>, value: Base): SerializationStrategy<Base>?
    abstract fun <Base : Any> getPolymorphic(baseClass: KClass<in Base>, serializedClassName: String): DeserializationStrategy<out Base>?
    abstract fun collectInto(existingModule: SerializersModuleCollector)
}
