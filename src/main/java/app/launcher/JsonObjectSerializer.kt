/*
 * Lets a JsonObject be written and read as a map from string keys to JSON elements by delegating
 * to the built-in map serializer. The check on each call comes first, so a non-JSON format fails
 * before any map entries are read or written.
 */
package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Serializes a JsonObject as a plain string-keyed map of JSON elements, and only through a
 * JSON encoder or decoder.
 */
object JsonObjectSerializer : KSerializer<JsonObject> {
	private val mapSerializer = MapSerializer(String.serializer(), JsonElement.serializer())
	/**
	 * The descriptor is named after JsonObject and takes the key and value descriptors, which
	 * matches the map shape that the two methods produce.
	 */
	override val descriptor: SerialDescriptor = ObjectDescriptor(
			"kotlinx.serialization.json.JsonObject", String.serializer().descriptor, JsonElement.serializer().descriptor)

	override fun deserialize(decoder: Decoder): JsonObject {
		decoder.assertJsonDecoder()
		// The decoded map is wrapped in a new JsonObject. Serializing passes the value straight in
		// because JsonObject implements Map<String, JsonElement>.
		return JsonObject(mapSerializer.deserialize(decoder))
	}

	override fun serialize(encoder: Encoder, value: JsonObject) {
		encoder.assertJsonEncoder()
		return mapSerializer.serialize(encoder, value)
	}
}
