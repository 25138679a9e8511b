/*
 * Encodes a PropValue as a bare JSON primitive (string, number, boolean or null) and decodes such
 * primitives back, so a property map serializes as plain key/value JSON. Both directions need a
 * JSON encoder or decoder and throw SerializationException for any other format. Decoding also
 * rejects arrays and objects.
 */
package dev.midelio.sdk

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull

/**
 * Hand-rolled JSON serializer for [PropValue].
 *
 * Props are written as raw JSON primitives (`{"plan":"pro"}`) rather than
 * the wrapped shape kotlinx-serialization would produce by default for a
 * sealed class.
 */
object PropValueSerializer : KSerializer<PropValue> {

    /**
     * The descriptor names a string primitive, but serialize picks the actual JSON kind for each
     * value.
     */
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PropValue", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: PropValue) {
        val json = encoder as? JsonEncoder
            ?: throw SerializationException("PropValue can only be serialized to JSON")
        // Each variant becomes one JsonPrimitive. For example, Num(3.0) is written as 3.0 and Null
        // as the literal null.
        when (value) {
            is PropValue.Str -> json.encodeJsonElement(JsonPrimitive(value.value))
            is PropValue.Num -> json.encodeJsonElement(JsonPrimitive(value.value))
            is PropValue.Bool -> json.encodeJsonElement(JsonPrimitive(value.value))
            is PropValue.Null -> json.encodeJsonElement(JsonNull)
        }
    }

    override fun deserialize(decoder: Decoder): PropValue {
        val json = decoder as? JsonDecoder
            ?: throw SerializationException("PropValue can only be deserialized from JSON")
        val element = json.decodeJsonElement()
        return when (element) {
            is JsonNull -> PropValue.Null
            is JsonPrimitive -> when {
                // Quoted values stay strings even when they look like numbers or booleans, so
                // "true" in quotes decodes to Str, not Bool.
                element.isString -> PropValue.Str(element.content)
                // Unquoted true or false becomes Bool. Other unquoted literals fall through to the
                // numeric test, so 42 becomes Num(42.0).
                element.booleanOrNull != null -> PropValue.Bool(element.boolean)
                // An unquoted literal that is neither a boolean nor a double is kept as its raw
                // text in a Str.
                element.doubleOrNull != null -> PropValue.Num(element.double)
                else -> PropValue.Str(element.content)
            }
            else -> throw SerializationException("Unsupported PropValue: $element")
        }
    }
}
