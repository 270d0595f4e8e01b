package app.launcher

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Serializes a JsonObjectHolder as a plain string-keyed map of JSON elements, and only through a
 * JSON encoder or decoder.
 */
object JsonObjectSerializer : KSerializer<JsonObjectHolder> {
	private val mapSerializer = MapSerializer(String.serializer(), JsonElementSerializer)
	override val descriptor: SerialDescriptor = ObjectDescriptor(
			"kotlinx.serialization.json.JsonObject", String.serializer().descriptor, JsonElementSerializer.descriptor)

	override fun deserialize(decoder: Decoder): JsonObjectHolder {
		// Fails fast on non-JSON formats, since JsonElementSerializer values have no meaning
		// outside JSON.
		decoder.assertJsonDecoder()
		return JsonObjectHolder(mapSerializer.deserialize(decoder))
	}

	override fun serialize(encoder: Encoder, value: JsonObjectHolder) {
		encoder.assertJsonEncoder()
		return mapSerializer.serialize(encoder, value)
	}
}
