/*
 * Decodes an in-memory KonValue tree into Kotlin objects through kotlinx.serialization. Primitive
 * decode methods read the current value and throw SerializationException, naming the path, when
 * its type or range does not match. beginStructure flattens a list, map or object into Element
 * entries and returns a child decoder over them. On that child, decodeElementIndex moves value and
 * path to each entry in turn, so the primitive or nested decode call that follows reads that
 * entry.
 */
package kon.serialization

import kon.model.KonBoolean
import kon.model.KonChar
import kon.model.KonDouble
import kon.model.KonFloat
import kon.model.KonInt
import kon.model.KonList
import kon.model.KonLong
import kon.model.KonNull
import kon.model.KonObject
import kon.model.KonString
import kon.model.KonValue
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.encoding.CompositeDecoder
import kotlinx.serialization.modules.SerializersModule

/** A Kotlin deserializer decoder over an in-memory [KonValue] tree. */
public class KonDecoder private constructor(
    private val format: KonFormat,
    private var value: KonValue,
    private var path: String,
    private val elements: Iterator<Element>,
) : AbstractDecoder() {
    /**
     * Root decoder: path starts at "$" and the iterator is empty, so decodeElementIndex on the
     * root returns DECODE_DONE at once.
     */
    public constructor(format: KonFormat, value: KonValue) : this(
        format,
        value,
        "$",
        emptyList<Element>().iterator(),
    )

    override val serializersModule: SerializersModule get() = format.serializersModule

    override fun decodeNotNullMark(): Boolean = value != KonNull

    override fun decodeNull(): Nothing? {
        if (value != KonNull) expected("null")
        return null
    }

    override fun decodeBoolean(): Boolean = (value as? KonBoolean)?.value ?: expected("Boolean")

    /**
     * Narrowed from Int with a range check rather than a wrapping conversion, so a KonInt of 200
     * fails instead of becoming -56.
     */
    override fun decodeByte(): Byte = decodeInt().let { if (it in Byte.MIN_VALUE..Byte.MAX_VALUE) it.toByte() else expected("Int in Byte range") }

    override fun decodeShort(): Short = decodeInt().let { if (it in Short.MIN_VALUE..Short.MAX_VALUE) it.toShort() else expected("Int in Short range") }

    override fun decodeInt(): Int = (value as? KonInt)?.value ?: expected("Int")

    /**
     * A KonInt is accepted as a Long only when its unsuffixed flag is set; a suffixed KonInt fails
     * here.
     */
    override fun decodeLong(): Long = when (val number = value) {
        is KonLong -> number.value
        is KonInt -> if (number.unsuffixed) number.value.toLong() else expected("Long")
        else -> expected("Long")
    }

    /**
     * The abs check rejects both infinities, and NaN too, because every comparison with NaN is
     * false.
     */
    override fun decodeFloat(): Float = (value as? KonFloat)
        ?.value
        ?.takeIf { kotlin.math.abs(it) <= Float.MAX_VALUE }
        ?: expected("finite Float")

    override fun decodeDouble(): Double = (value as? KonDouble)
        ?.value
        ?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }
        ?: expected("finite Double")

    override fun decodeChar(): Char {
        val codePoint = (value as? KonChar)?.codePoint ?: expected("Kotlin Char")
        // A Char holds one UTF-16 unit, so negative code points, code points above 0xFFFF (such as
        // 0x1F600) and lone surrogates all fail.
        if (codePoint !in 0..Char.MAX_VALUE.code || codePoint.toChar().isSurrogate()) {
            expected("Kotlin Char")
        }
        return codePoint.toChar()
    }

    override fun decodeString(): String = (value as? KonString)?.value ?: expected("String")

    /**
     * Enum constants are matched by their serial name, taken from a KonString.
     */
    override fun decodeEnum(enumDescriptor: SerialDescriptor): Int {
        val name = decodeString()
        val index = enumDescriptor.getElementIndex(name)
        if (index == CompositeDecoder.UNKNOWN_NAME) {
            throw SerializationException("Unknown enum value '$name' for '${enumDescriptor.serialName}' at $path")
        }
        return index
    }

    override fun beginStructure(descriptor: SerialDescriptor): CompositeDecoder {
        val fields = when (descriptor.kind) {
            StructureKind.LIST -> listElements()
            StructureKind.MAP -> mapElements()
            else -> objectElements(descriptor)
        }
        // The child starts at the same value and path; only the child's fields change as elements
        // are read.
        return KonDecoder(format, value, path, fields.iterator())
    }

    /**
     * Sets value and path to the next element before returning its index, so the caller's next
     * decode reads that element.
     */
    override fun decodeElementIndex(descriptor: SerialDescriptor): Int {
        if (!elements.hasNext()) return CompositeDecoder.DECODE_DONE
        val element = elements.next()
        value = element.value
        path = element.path
        return element.index
    }

    private fun listElements(): List<Element> {
        val elements = when (val current = value) {
            is KonList -> current.elements
            is KonObject -> if (current.typeName == null || path == "$") {
                listOf(current)
            } else {
                expected("List")
            }
            else -> expected("List")
        }
        return elements.mapIndexed { index, item -> Element(index, item, "$path[$index]") }
    }

    /**
     * Maps are a list of [key, value] pairs. Entry i yields key index 2i and value index 2i+1, so
     * entry 1 gives indices 2 and 3.
     */
    private fun mapElements(): List<Element> {
        val entries = (value as? KonList)
            ?.elements
            ?: expected("list of map entries")
        return buildList {
            entries.forEachIndexed { index, item ->
                val pair = (item as? KonList)?.elements
                if (pair == null || pair.size != 2) {
                    throw SerializationException("Expected a map entry [key, value] at $path[$index]")
                }
                add(Element(index * 2, pair[0], "$path[$index][0]"))
                add(Element((index * 2) + 1, pair[1], "$path[$index][1]"))
            }
        }
    }

    private fun objectElements(descriptor: SerialDescriptor): List<Element> {
        val current = value as? KonObject
            ?: expected("object for '${descriptor.serialName}'")
        val names = LinkedHashSet<String>()
        val fields = mutableListOf<Element>()

        current.properties.forEach { property ->
            val propertyPath = "$path.${property.name}"
            // Duplicates are checked before the descriptor lookup, so a repeated unknown name
            // fails even when unknown keys are ignored.
            if (!names.add(property.name)) {
                throw SerializationException("Duplicate property at $propertyPath")
            }
            val index = descriptor.getElementIndex(property.name)
            // Unknown properties are dropped only when ignoreUnknownKeys is set; otherwise
            // decoding stops.
            if (index == CompositeDecoder.UNKNOWN_NAME) {
                if (!format.ignoreUnknownKeys) {
                    throw SerializationException("Unknown property at $propertyPath")
                }
            } else {
                fields.add(Element(index, property.value, propertyPath))
            }
        }

        // For polymorphic descriptors, fields are put in descriptor index order so element 0 is
        // decoded before element 1, whatever order the properties appear in.
        return if (descriptor.kind is PolymorphicKind) {
            fields.sortedBy { it.index }
        } else {
            fields
        }
    }

    /**
     * Reports the current path and the Kotlin class name of the value that was actually found.
     */
    private fun expected(type: String): Nothing {
        throw SerializationException("Expected $type at $path, found ${value::class.simpleName}")
    }

    /**
     * One pending element: the descriptor index to return, its subtree, and its path for error
     * messages.
     */
    private data class Element(
        val index: Int,
        val value: KonValue,
        val path: String,
    )
}
