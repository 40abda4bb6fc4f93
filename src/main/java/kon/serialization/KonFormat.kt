/*
 * KonFormat is a kotlinx StringFormat for KON text. Encoding runs a value through KonEncoder to a
 * KonValue and wraps it in a one-root document. It then renders that document as canonical text.
 * Decoding parses the text, unwraps it to a KonValue and hands it to KonDecoder. A value that does
 * not encode to an object is wrapped in a VALUE_ROOT object with one "value" property, and
 * parseToKonValue undoes this. Formats are either the Default companion or Configured instances
 * made by the KonFormat builder function.
 */
package kon.serialization

import kon.Kon
import kon.KonParseException
import kon.diagnostics.Severity
import kon.model.KonDocument
import kon.model.KonList
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonValue
import kon.write.renderCanonicalDocument

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.StringFormat
import kotlinx.serialization.modules.EmptySerializersModule
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.serializer

/** Kotlin serialization format for KON text. */
public sealed class KonFormat(
    internal val encodeDefaults: Boolean,
    internal val ignoreUnknownKeys: Boolean,
    override val serializersModule: SerializersModule,
) : StringFormat {
    override fun <T> decodeFromString(deserializer: DeserializationStrategy<T>, string: String): T =
        decodeFromKonValue(deserializer, parseToKonValue(string))

    override fun <T> encodeToString(serializer: SerializationStrategy<T>, value: T): String {
        val encoded = encodeToKonValue(serializer, value)
        // An Int 5 becomes KonObject("KotlinValue", [value = 5]); an encoded object is used as the
        // root as it is.
        val document = KonDocument(listOf(
            if (encoded is KonObject) encoded else KonObject(VALUE_ROOT, listOf(KonProperty("value", encoded))),
        ))
        try {
            return renderCanonicalDocument(document, false)
        } catch (exception: IllegalArgumentException) {
            throw SerializationException("Cannot write KON: ${exception.message}", exception)
        }
    }

    public inline fun <reified T : Any> decodeFromString(string: String): T =
        decodeFromString(serializersModule.serializer<T>(), string)

    public inline fun <reified T : Any> encodeToString(value: T): String =
        encodeToString(serializersModule.serializer<T>(), value)

    /** Parses KON text to a KON value tree, unwrapping a wrapped single value. */
    public fun parseToKonValue(string: String, sourceName: String = "document.kon"): KonValue {
        val document = try {
            Kon.parseOrThrow(string, sourceName)
        } catch (exception: KonParseException) {
            // Only the first ERROR diagnostic is reported; `first` throws if the exception carries
            // none.
            val error = exception.diagnostics.first { it.severity == Severity.ERROR }
            throw SerializationException("Cannot read KON: ${error.render()}", exception)
        }
        // Zero roots, several roots, or one root that is not an object all come back as a list of
        // every root.
        val root = document.roots.singleOrNull() as? KonObject ?: return KonList(document.roots)
        val loneValue = root.properties.singleOrNull()
        // Unwraps only a VALUE_ROOT object with exactly one property, named "value"; any other
        // object is returned whole.
        return if (root.typeName == VALUE_ROOT && loneValue?.name == "value") loneValue.value
            else root
    }

    public fun <T> decodeFromKonValue(deserializer: DeserializationStrategy<T>, value: KonValue): T =
        KonDecoder(this, value).decodeSerializableValue(deserializer)

    public inline fun <reified T> decodeFromKonValue(value: KonValue): T =
        decodeFromKonValue(serializersModule.serializer<T>(), value)

    public fun <T> encodeToKonValue(serializer: SerializationStrategy<T>, value: T): KonValue {
        var result: KonValue? = null
        // The top-level encoder emits once per value, and the callback keeps the last value it
        // gets. A serializer that writes nothing leaves it null.
        KonEncoder(this) { result = it }.encodeSerializableValue(serializer, value)
        return result
            ?: throw SerializationException("Serializer '${serializer.descriptor.serialName}' produced no KON value")
    }

    public inline fun <reified T> encodeToKonValue(value: T): KonValue =
        encodeToKonValue(serializersModule.serializer<T>(), value)

    /**
     * Copies the builder's three settings when constructed, so later edits to the builder have no
     * effect.
     */
    internal class Configured(builder: KonFormatBuilder) : KonFormat(
        builder.encodeDefaults,
        builder.ignoreUnknownKeys,
        builder.serializersModule,
    )

    /**
     * Default: default values are not written, unknown keys are not ignored, and there are no
     * extra serializers.
     */
    public companion object Default : KonFormat(
        encodeDefaults = false,
        ignoreUnknownKeys = false,
        serializersModule = EmptySerializersModule(),
    )
}

/** Type name of the object root that wraps values which do not encode to an object. */
internal const val VALUE_ROOT = "KotlinValue"

/** Builds a KON serialization format using the usual kotlinx serialization customization style. */
public fun KonFormat(
    from: KonFormat = KonFormat.Default,
    builderAction: KonFormatBuilder.() -> Unit,
): KonFormat = KonFormat.Configured(KonFormatBuilder(from).apply(builderAction))
