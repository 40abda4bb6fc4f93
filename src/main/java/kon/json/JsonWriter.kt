package kon.json

import kon.model.KonBoolean
import kon.model.KonChar
import kon.model.KonDocument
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

/**
 * Serializes a KON document into pretty-printed JSON.
 *
 * Only property names and values are written; type names are dropped and
 * KON number forms collapse into standard JSON numbers.
 *
 * A document with a single root is emitted as a single JSON value; any
 * other number of roots is wrapped into one JSON array in document order.
 */
fun renderJson(document: KonDocument): String =
    when (document.roots.size) {
        // A single root is written unwrapped. Zero roots produce "[]", and two or more produce an
        // array in document order.
        1 -> renderRoot(document.roots[0])
        else -> renderArray(KonList(document.roots), lineIndent = "")
    }

// A root object gets the multiline form; roots of other shapes reuse the
// generic rendering of [renderValue].
private fun renderRoot(root: KonValue): String = when (root) {
    is KonObject -> renderRootObject(root)
    else -> renderValue(root, lineIndent = "")
}

private fun renderRootObject(root: KonObject): String {
    if (root.properties.isEmpty()) return "{}"
    val memberIndent = "    "
    // Root members go one per line with a four-space indent. Nested objects stay on one line, but
    // their arrays still break across lines.
    val members = root.properties.joinToString(",\n") { property ->
        memberIndent + renderMember(property, lineIndent = memberIndent)
    }
    return "{\n$members\n}"
}

// [lineIndent] is the indentation of the line the value belongs to, so
// array elements of nested containers align with the parent line.
private fun renderMember(property: KonProperty, lineIndent: String): String =
    renderJsonString(property.name) + ": " + renderValue(property.value, lineIndent)

private fun renderValue(value: KonValue, lineIndent: String): String = when (value) {
    is KonObject -> renderInlineObject(value, lineIndent)
    is KonList -> renderArray(value, lineIndent)
    is KonString -> renderJsonString(value.value)
    // JSON has no character type, so a Char is written as a JSON string.
    is KonChar -> renderJsonString(scalarText(value.codePoint))
    is KonBoolean -> if (value.value) "true" else "false"
    is KonInt -> value.value.toString()
    is KonLong -> value.value.toString()
    is KonFloat -> value.value.toString()
    is KonDouble -> value.value.toString()
    KonNull -> "null"
}

private fun renderInlineObject(objectValue: KonObject, lineIndent: String): String {
    if (objectValue.properties.isEmpty()) return "{}"
    val members = objectValue.properties
        .joinToString(", ") { renderMember(it, lineIndent) }
    return "{ $members }"
}

private fun renderArray(list: KonList, lineIndent: String): String {
    if (list.elements.isEmpty()) return "[]"
    val elementIndent = lineIndent + "    "
    val elements = list.elements.joinToString(",\n") { element ->
        elementIndent + renderValue(element, lineIndent = elementIndent)
    }
    // The closing bracket aligns with the owning line, and elements sit four spaces deeper.
    return "[\n$elements\n$lineIndent]"
}

private fun renderJsonString(text: String): String {
    // Sized for the quotes only; escapes grow the builder past this capacity.
    val literal = StringBuilder(text.length + 2)
    literal.append('"')
    for (character in text) {
        when (character) {
            '"' -> literal.append("\\\"")
            '\\' -> literal.append("\\\\")
            '\b' -> literal.append("\\b")
            '\u000C' -> literal.append("\\f")
            '\n' -> literal.append("\\n")
            '\r' -> literal.append("\\r")
            '\t' -> literal.append("\\t")
            else -> when {
                character.code < 0x20 ->
                    literal.append("\\u00")
                        .append(hexDigit(character.code shr 4))
                        .append(hexDigit(character.code and 0xF))
                else -> literal.append(character)
            }
        }
    }
    literal.append('"')
    return literal.toString()
}

// A Char carries a Unicode scalar (possibly outside the BMP); the JSON
// string is its UTF-16 representation, so astral code points render as
// surrogate pairs.
private fun scalarText(codePoint: Int): String = buildString(capacity = 2) {
    if (codePoint < Character.MIN_SUPPLEMENTARY_CODE_POINT) {
        append(codePoint.toChar())
    } else {
        // Worked example: U+1F600 gives offset 0xF600, a high surrogate of 0xD800 + 0x3D = 0xD83D
        // and a low surrogate of 0xDC00 + 0x200 = 0xDE00.
        val offset = codePoint - Character.MIN_SUPPLEMENTARY_CODE_POINT
        append((Character.MIN_HIGH_SURROGATE + (offset ushr 10)).toChar())
        append((Character.MIN_LOW_SURROGATE + (offset and 0x3FF)).toChar())
    }
}

/**
 * digitValue must be in 0..15; callers pass one nibble.
 */
private fun hexDigit(digitValue: Int): Char =
    "0123456789abcdef"[digitValue]
