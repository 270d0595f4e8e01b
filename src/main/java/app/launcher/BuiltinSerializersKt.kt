package app.launcher

import kotlinx.serialization.KSerializer

/**
 * These accessors return shared serializer objects for primitives, strings and primitive arrays,
 * so callers need not name the objects directly.
 */
fun floatArraySerializer(): KSerializer<FloatArray> = FloatArraySerializer

fun intArraySerializer(): KSerializer<IntArray> = IntArraySerializer

fun ByteCompanionObject.serializer(): KSerializer<Byte> = ByteSerializer

fun CharCompanionObject.serializer(): KSerializer<Char> = CharSerializer

fun longArraySerializer(): KSerializer<LongArray> = LongArraySerializer

fun LongCompanionObject.serializer(): KSerializer<Long> = LongSerializer

/**
 * Attached to the Unit value itself, because Unit has no separate companion.
 */
fun Unit.serializer(): KSerializer<Unit> = UnitSerializer

fun doubleArraySerializer(): KSerializer<DoubleArray> = DoubleArraySerializer

fun BooleanCompanionObject.serializer(): KSerializer<Boolean> = BooleanSerializer

fun FloatCompanionObject.serializer(): KSerializer<Float> = FloatSerializer

fun <T : Any> listSerializer(element: KSerializer<T>): KSerializer<List<T>> = ListSerializer(element)

fun ShortCompanionObject.serializer(): KSerializer<Short> = ShortSerializer

fun charArraySerializer(): KSerializer<CharArray> = CharArraySerializer

fun byteArraySerializer(): KSerializer<ByteArray> = ByteArraySerializer

/**
 * Maps decode into a LinkedHashMap, so entry order is kept.
 */
fun <K : Any, V : Any> mapSerializer(keySerializer: KSerializer<K>, valueSerializer: KSerializer<V>): KSerializer<Map<K, V>> = MapSerializer(keySerializer, valueSerializer)

/**
 * A serializer that is already nullable is returned as is rather than wrapped again, so null is
 * never handled twice.
 */
@Suppress("UNCHECKED_CAST")
fun <T : Any> KSerializer<T>.nullable(): KSerializer<T?> = if (descriptor.isNullable) this as KSerializer<T?> else NullableSerializer(this)

fun DoubleCompanionObject.serializer(): KSerializer<Double> = DoubleSerializer

fun booleanArraySerializer(): KSerializer<BooleanArray> = BooleanArraySerializer

fun IntCompanionObject.serializer(): KSerializer<Int> = IntSerializer

fun shortArraySerializer(): KSerializer<ShortArray> = ShortArraySerializer

fun StringCompanionObject.serializer(): KSerializer<String> = StringSerializer
