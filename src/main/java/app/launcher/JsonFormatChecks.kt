package app.launcher

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder

/** Fails unless this encoder writes JSON: the JSON element serializers mean nothing elsewhere. */
fun Encoder.assertJsonEncoder(): JsonEncoder = this as? JsonEncoder
    ?: throw IllegalStateException("This serializer can be used only with Json format. Expected Encoder to be JsonEncoder, got ${this::class}")

/** Fails unless this decoder reads JSON. */
fun Decoder.assertJsonDecoder(): JsonDecoder = this as? JsonDecoder
    ?: throw IllegalStateException("This serializer can be used only with Json format. Expected Decoder to be JsonDecoder, got ${this::class}")

/** Fails unless this decoder reads JSON and the next value is the null literal. */
@OptIn(ExperimentalSerializationApi::class)
fun Decoder.assertNullDecoder() {
    // The format is checked first, so a non-JSON decoder fails with the format message.
    assertJsonDecoder()
    // decodeNotNullMark is true when the next value is not null, and that is the failure case.
    if (decodeNotNullMark()) throw SerializationException("Expected 'null' literal")
}
