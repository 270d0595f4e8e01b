/*
 * Round-trips values through kotlinx.serialization's Json with the serializers from this package:
 * primitive arrays, ordered maps, JSON elements, a constant and nullable strings. Most checks
 * compare both the exact encoded text and the decoded value.
 */
package app.launcher

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuiltinSerializersTest {

    @Test
    fun serializersRoundTripThroughJson() {
        val json = Json
        // Primitive arrays, longer than the builder's first capacity.
        val doubles = DoubleArray(25) { it * 0.5 - 3 }
        val text = json.encodeToString(doubleArraySerializer(), doubles)
        // The expected text is joinToString's form of each double, such as -3.0 and 9.0, with no
        // spaces.
        assertEquals(doubles.joinToString(",", "[", "]"), text)
        assertArrayEquals(doubles, json.decodeFromString(doubleArraySerializer(), text), 0.0)
        assertArrayEquals(DoubleArray(0), json.decodeFromString(doubleArraySerializer(), "[]"), 0.0)
        // Maps keep their order.
        val map = linkedMapOf("b" to 2, "a" to 1, "c" to 3)
        val mapSer = mapSerializer(String.serializer(), Int.serializer())
        assertEquals("{\"b\":2,\"a\":1,\"c\":3}", json.encodeToString(mapSer, map))
        // Decoding keeps the text's key order rather than sorting the keys.
        assertEquals(listOf("b", "a", "c"), json.decodeFromString(mapSer, "{\"b\":2,\"a\":1,\"c\":3}").keys.toList())
        // JSON objects and null.
        val obj = buildJsonObject { put("x", 1); put("y", JsonNull); put("z", "s") }
        val objText = json.encodeToString(JsonObjectSerializer, obj)
        assertEquals("{\"x\":1,\"y\":null,\"z\":\"s\"}", objText)
        assertEquals(obj, json.decodeFromString(JsonObjectSerializer, objText))
        assertEquals(JsonPrimitive(1), json.decodeFromString(JsonObjectSerializer, objText)["x"])
        assertEquals("null", json.encodeToString(JsonNullSerializer, JsonNull))
        assertSame(JsonNull, json.decodeFromString(JsonNullSerializer, "null"))
        // A number where null is expected is rejected with SerializationException.
        assertThrows(SerializationException::class.java) { json.decodeFromString(JsonNullSerializer, "1") }
        // A constant is written as an empty object and always read back as itself.
        val constant = ConstantSerializer("Answer", 42)
        // Encoding ignores the value given: 7 is written as {}, and decoding {} gives the stored
        // 42.
        assertEquals("{}", json.encodeToString(constant, 7))
        assertEquals(42, json.decodeFromString(constant, "{}"))
        // Strings, nullable.
        val nullableString = String.serializer().nullable()
        assertEquals("null", json.encodeToString(nullableString, null))
        // The embedded quote survives escaping and unescaping.
        assertEquals("h\"i", json.decodeFromString(nullableString, json.encodeToString(nullableString, "h\"i")))
        assertEquals(listOf(1, 2), json.decodeFromString(listSerializer(Int.serializer()), "[1,2]"))
    }
}
