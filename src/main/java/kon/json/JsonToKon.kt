package kon.json

import kon.KonParseResult
import kon.model.KonDocument
import kon.model.KonDouble
import kon.model.KonInt
import kon.model.KonLong
import kon.model.KonString
import kon.model.KonValue
import kon.schema.KonSchemaSet

/**
 * Converts JSON input to a KON document under the resolved [schema].
 *
 * Syntax validity is the quality gate: if the JSON does not parse, the
 * parse diagnostics are returned, relabelled with [sourceName], and no
 * document is produced.
 */
fun convertJsonToKon(
    json: String,
    schema: KonSchemaSet,
    rootType: String,
    sourceName: String
): KonParseResult {
    val parsed = parseJson(json)
    // JSON null is JsonNullValue, not Kotlin null, so this is null only when the parser reported
    // errors.
    if (parsed.value == null) {
        // Syntax gate closed: hand the parser's diagnostics over unchanged
        // except for the caller's label.
        val mapped = parsed.diagnostics.map { d ->
            d.copy(span = d.span.copy(sourceName = sourceName))
        }
        return KonParseResult(mapped, null)
    }
    val reader = JsonToKonReader(schema.index, sourceName)
    val root = reader.readRoot(parsed.value, rootType)
    return KonParseResult(
        diagnostics = reader.diagnostics,
        document = root?.let { KonDocument(listOf(it)) }
    )
}

/** Whether the number text carries a fraction or exponent. */
internal fun isFractionalShape(text: String): Boolean =
    '.' in text || 'e' in text || 'E' in text

/**
 * A JSON number's value by shape: a Double when it carries a fraction or
 * exponent, otherwise an Int or Long when it fits. Above Long's range the
 * fallback is the exact digit text as a String.
 */
internal fun numberByShape(n: JsonNumber): KonValue {
    val text = n.text
    // The shape decides the type, not the value: "1e2" and "1.0" become Double even though they
    // are integral.
    if (isFractionalShape(text)) {
        return KonDouble(text.toDouble())
    }
    // This is null only beyond Long's range. Input parsed as JSON is always a valid integer token,
    // so "-0" becomes KonInt 0.
    val asLong = text.toLongOrNull()
    return if (asLong != null) {
        if (asLong in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()) {
            KonInt(asLong.toInt(), true)
        } else {
            // For example, 3000000000 exceeds Int.MAX_VALUE but fits a Long.
            KonLong(asLong)
        }
    } else {
        // For example, 9223372036854775808 is kept as its exact digit text.
        KonString(text)
    }
}

/**
 * The single Unicode scalar that [text] consists of, or null.
 */
internal fun singleScalarOf(text: String): Int? {
    return when {
        // A lone surrogate is not a scalar, so it gives null.
        text.length == 1 -> if (text[0].isSurrogate()) null else text[0].code
        // For example, D83D DE00 gives 0x10000 + 0x3D*0x400 + 0x200 = 0x1F600.
        text.length == 2 && text[0].isHighSurrogate() && text[1].isLowSurrogate()
            -> 0x10000 + (text[0].code - 0xD800) * 0x400 + (text[1].code - 0xDC00)
        else -> null
    }
}
