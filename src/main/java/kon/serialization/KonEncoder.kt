/*
 * KonEncoder turns kotlinx serialization calls into a KON value tree. Each primitive becomes one
 * KonValue and goes to the `emit` callback. beginStructure opens a StructureEncoder, whose emit is
 * its Structure's `add`, so nested values gather there by element index. endStructure then calls
 * `finish` and hands the built list or object to the parent's callback. Each element needs
 * encodeElement to set the index before its value is written.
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
import kon.model.KonProperty
import kon.model.KonString
import kon.model.KonValue

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.PolymorphicKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.StructureKind
import kotlinx.serialization.encoding.AbstractEncoder
import kotlinx.serialization.encoding.CompositeEncoder
import kotlinx.serialization.modules.SerializersModule

/** Converts Kotlin values into a KON value tree. */
@OptIn(ExperimentalSerializationApi::class)
internal open class KonEncoder(
    private val format: KonFormat,
    private val emit: (KonValue) -> Unit,
) : AbstractEncoder() {
    override val serializersModule: SerializersModule
        get() = format.serializersModule

    override fun encodeBoolean(value: Boolean) = emit(KonBoolean(value))

    /**
     * Byte and Short widen to Int, so they come out as KonInt and keep no width of their own.
     */
    override fun encodeByte(value: Byte) = encodeInt(value.toInt())

    override fun encodeShort(value: Short) = encodeInt(value.toInt())

    override fun encodeInt(value: Int) = emit(KonInt(value))

    override fun encodeLong(value: Long) = emit(KonLong(value))

    override fun encodeFloat(value: Float) {
        // NaN and both infinities are rejected rather than emitted.
        if (!value.isFinite()) throw SerializationException("KON cannot encode non-finite Float values")
        emit(KonFloat(value))
    }

    override fun encodeDouble(value: Double) {
        if (!value.isFinite()) throw SerializationException("KON cannot encode non-finite Double values")
        emit(KonDouble(value))
    }

    override fun encodeChar(value: Char) {
        // A lone surrogate half is rejected; any other Char is stored as its integer code.
        if (value.isSurrogate()) throw SerializationException("KON Char values must be Unicode scalars")
        emit(KonChar(value.code))
    }

    override fun encodeString(value: String) = emit(KonString(value))

    override fun encodeNull() = emit(KonNull)

    /**
     * An enum is written as the string name of its entry, so the value depends on serial names,
     * not on ordinals.
     */
    override fun encodeEnum(enumDescriptor: SerialDescriptor, index: Int) =
        encodeString(enumDescriptor.getElementName(index))

    /**
     * The same format-wide setting applies to every element; the descriptor and index are not
     * consulted.
     */
    override fun shouldEncodeElementDefault(descriptor: SerialDescriptor, index: Int): Boolean =
        format.encodeDefaults

    override fun beginStructure(descriptor: SerialDescriptor): CompositeEncoder =
        StructureEncoder(format, emit, descriptor)

    /**
     * Buffers one structure's element values, keyed by the index that encodeElement set last, and
     * keeps them in insertion order.
     */
    private class Structure(private val descriptor: SerialDescriptor) {
        private val elements = LinkedHashMap<Int, KonValue>()
        var index = 0
        fun add(value: KonValue) {
            // `put` returns the value that was there before, so a non-null result means the same
            // index was written twice.
            if (elements.put(index, value) != null) {
                throw SerializationException("Serializer '${descriptor.serialName}' wrote element $index twice")
            }
        }

        fun finish(): KonValue = when (descriptor.kind) {
            StructureKind.LIST -> KonList(elements.values.toList())
            // Map keys and values arrive as alternating elements, so they are paired in order: a
            // map {a=1, b=2} gives [[a, 1], [b, 2]]. An odd count leaves a one-item chunk and
            // throws.
            StructureKind.MAP -> KonList(elements.values.toList().chunked(2).map { pair ->
                if (pair.size != 2) throw SerializationException("KON map entries require a key and a value")
                KonList(pair)
            })
            else -> KonObject(
                typeName = typeName(),
                properties = elements.map { KonProperty(descriptor.getElementName(it.key), it.value) },
            )
        }

        // A serial name "com.example.Point?" gives "Point". The result falls back to "Object" when
        // the name is empty, holds a backtick, CR, LF or '$', or equals VALUE_ROOT. That last case
        // keeps KonFormat's parse step from unwrapping the object as a plain value.
        private fun typeName(): String = when (descriptor.kind) {
            is PolymorphicKind -> "Polymorphic"
            else -> descriptor.serialName.substringAfterLast('.').removeSuffix("?").let { name ->
                if (name == VALUE_ROOT || name.isEmpty() || name.any { it == '`' || it == '\n' || it == '\r' || it == '$' }) "Object" else name
            }
        }
    }

    /**
     * The child encoder writes into `structure`, while `emitStructure` is the parent's callback
     * that gets the finished result.
     */
    private class StructureEncoder(
        format: KonFormat,
        private val emitStructure: (KonValue) -> Unit,
        private val structure: Structure,
    ) : KonEncoder(format, structure::add) {
        constructor(format: KonFormat, emit: (KonValue) -> Unit, descriptor: SerialDescriptor) :
            this(format, emit, Structure(descriptor))

        /**
         * Always returns true, so no element is skipped here; the index is only recorded for the
         * next write.
         */
        override fun encodeElement(descriptor: SerialDescriptor, index: Int): Boolean {
            structure.index = index
            return true
        }

        override fun endStructure(descriptor: SerialDescriptor) {
            emitStructure(structure.finish())
        }
    }
}
