/*
 * Wraps the kotlinx.serialization built-in serializers in top-level functions and companion
 * extensions, so callers in this package get primitive, primitive-array, list, map and nullable
 * serializers through one set of names. Most of them delegate directly. mapSerializer instead
 * builds this package's MapSerializer, and nullable avoids wrapping a serializer that is already
 * nullable.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.BooleanArraySerializer
import kotlinx.serialization.builtins.ByteArraySerializer
import kotlinx.serialization.builtins.CharArraySerializer
import kotlinx.serialization.builtins.FloatArraySerializer
import kotlinx.serialization.builtins.IntArraySerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.LongArraySerializer
import kotlinx.serialization.builtins.ShortArraySerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer as builtinSerializer

fun floatArraySerializer(): KSerializer<FloatArray> = FloatArraySerializer()

fun intArraySerializer(): KSerializer<IntArray> = IntArraySerializer()

fun Byte.Companion.serializer(): KSerializer<Byte> = Byte.builtinSerializer()

fun Char.Companion.serializer(): KSerializer<Char> = Char.builtinSerializer()

fun longArraySerializer(): KSerializer<LongArray> = LongArraySerializer()

fun Long.Companion.serializer(): KSerializer<Long> = Long.builtinSerializer()

/**
 * Declared on the Unit object itself rather than on a companion, so it is called as
 * Unit.serializer().
 */
fun Unit.serializer(): KSerializer<Unit> = Unit.builtinSerializer()

fun doubleArraySerializer(): KSerializer<DoubleArray> = DoubleArraySerializer

fun Boolean.Companion.serializer(): KSerializer<Boolean> = Boolean.builtinSerializer()

fun Float.Companion.serializer(): KSerializer<Float> = Float.builtinSerializer()

/**
 * The T : Any bound means the element serializer passed here is for a non-null type.
 */
fun <T : Any> listSerializer(element: KSerializer<T>): KSerializer<List<T>> = ListSerializer(element)

fun Short.Companion.serializer(): KSerializer<Short> = Short.builtinSerializer()

fun charArraySerializer(): KSerializer<CharArray> = CharArraySerializer()

fun byteArraySerializer(): KSerializer<ByteArray> = ByteArraySerializer()

/**
 * Resolves to the MapSerializer class in this package, so decoded maps come back as LinkedHashMap
 * and keep their entry order.
 */
fun <K : Any, V : Any> mapSerializer(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>): KSerializer<Map<K, V>> = MapSerializer(keySerializer, valueSerializer)

/**
 * If the descriptor already reports nullable, the same serializer is returned, cast, instead of
 * being wrapped again through the library's nullable property. The unchecked cast only widens the
 * value type to admit null.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KSerializer<T>.nullable(): KSerializer<T?> = if (descriptor.isNullable) this as KSerializer<T?> else this.nullable

fun Double.Companion.serializer(): KSerializer<Double> = Double.builtinSerializer()

fun booleanArraySerializer(): KSerializer<BooleanArray> = BooleanArraySerializer()

fun Int.Companion.serializer(): KSerializer<Int> = Int.builtinSerializer()

fun shortArraySerializer(): KSerializer<ShortArray> = ShortArraySerializer()

fun String.Companion.serializer(): KSerializer<String> = StringSerializer
