/*
 * Turns KON primitive values, identifiers, dotted type names and KDoc back into source text that
 * the KON lexer can read again. renderPrimitive sends each primitive to its literal writer.
 * Strings are written either in a triple-quoted raw form or in an escaped form. renderIdentifier
 * tries a quick ASCII check first and otherwise lexes the name to decide whether it needs
 * backticks, and renderTypeName applies it to each dotted segment.
 */
package kon.write

import kon.lexer.Token
import kon.lexer.isIdentifierStartScalar
import kon.lexer.lex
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

/**
 * Writes one primitive KON value as a literal, including its type marker.
 */
fun renderPrimitive(value: KonValue): String = when (value) {
    is KonString -> renderString(value.value)
    is KonChar -> renderChar(value.codePoint)
    is KonBoolean -> if (value.value) "true" else "false"
    is KonInt -> value.value.toString()
    is KonLong -> "${value.value}L"
    is KonFloat -> "${renderFloatingPoint(value.value.toDouble(), single = true)}F"
    is KonDouble -> renderFloatingPoint(value.value, single = false)
    KonNull -> "null"
    is KonObject, is KonList -> throw IllegalArgumentException(
        "renderPrimitive accepts primitives only: $value",
    )
}

/**
 * Infinities have no literal, so they are written with an exponent past the Double range;
 * renderPrimitive appends F to a float's text afterwards.
 */
private fun renderFloatingPoint(value: Double, single: Boolean): String = when {
    value.isNaN() -> throw IllegalArgumentException("KON has no NaN literal")
    value == Double.POSITIVE_INFINITY -> "1.0E400"
    value == Double.NEGATIVE_INFINITY -> "-1.0E400"
    else -> floatingText(value, single)
}

/**
 * Writes an identifier, in backticks unless it lexes back as the same plain identifier.
 */
fun renderIdentifier(name: String): String {
    // true, false and null never count as plain, so they always go on to the lexer check.
    val plainStart = name.isNotEmpty() && name.first() in 'A'..'z' &&
        name != "true" && name != "false" && name != "null"
    val plainName = plainStart && name.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' || it == '_' }
    if (plainName) return name
    // An empty name, or one containing a backtick, CR, LF or $, is rejected even before backticks
    // are tried.
    val backtickable = name.isNotEmpty() &&
        name.none { it == '`' || it == '\r' || it == '\n' || it == '$' }
    if (!backtickable) {
        throw IllegalArgumentException("invalid KON identifier '$name'")
    }
    val tokens = lex(name).tokens
    val plainToken = tokens.first()
    // Backticks are left off only when the name lexes to exactly two tokens and the first is an
    // identifier with the same text.
    val sameName = tokens.size == 2 && plainToken is Token.Identifier && plainToken.name == name
    return if (sameName) name else "`$name`"
}

/**
 * Writes a dotted type name segment by segment; a name with an empty segment is written as one identifier.
 */
fun renderTypeName(name: String): String {
    val segments = name.split('.')
    return if (segments.any { it.isEmpty() }) renderIdentifier(name)
    else segments.joinToString(".", transform = ::renderIdentifier)
}

/**
 * Writes retained KDoc after the given indent.
 */
fun renderKDoc(kdoc: String, indent: String): String = indent + "/**" + kdoc + "*/"

private fun renderString(value: String): String {
    // The raw form has no escapes, so it is used only for multiline text with no CR that passes
    // the safety check.
    val rawLegal = value.contains('\n') && !value.contains('\r') && value.isRawStringSafe()
    if (rawLegal) return "\"\"\"$value\"\"\""
    return renderEscapedString(value)
}

private fun renderChar(codePoint: Int): String = buildString {
    append('\'')
    when (codePoint) {
        // A char literal escapes $, the single quote and backslash; a double quote is written as
        // it is.
        0x24 -> append("\\\$")
        0x27 -> append("\\'")
        0x5C -> append("\\\\")
        0x08 -> append("\\b")
        0x09 -> append("\\t")
        0x0A -> append("\\n")
        0x0D -> append("\\r")
        else -> appendScalar(this, codePoint)
    }
    append('\'')
}

private fun renderEscapedString(value: String): String = buildString(value.length + 2) {
    append('"')
    for (c in value) when (c) {
        '\\' -> append("\\\\")
        '"' -> append("\\\"")
        '$' -> append("\\\$")
        '\n' -> append("\\n")
        '\r' -> append("\\r")
        '\t' -> append("\\t")
        '\b' -> append("\\b")
        else -> append(c)
    }
    append('"')
}

private fun String.isRawStringSafe(): Boolean {
    // Counts consecutive quotes, since three in a row would close the raw string early.
    var quoteRun = 0
    for (index in indices) {
        when (this[index]) {
            '"' -> if (++quoteRun == 3) return false
            '$' -> {
                // Inside a raw string, a $ followed by { or an identifier start would begin a
                // template, and it cannot be escaped there.
                if (startsTemplate(index + 1)) return false
                quoteRun = 0
            }
            else -> quoteRun = 0
        }
    }
    // A trailing quote would merge with the closing triple quote.
    return quoteRun == 0
}

private fun String.startsTemplate(index: Int): Boolean {
    if (index >= length) return false
    val scalar = if (
        this[index].isHighSurrogate() && index + 1 < length && this[index + 1].isLowSurrogate()
    ) {
        // Joins a surrogate pair into one scalar: D83D DE00 gives 0x10000 + 0x3D*0x400 + 0x200 =
        // 0x1F600. A lone surrogate is checked as itself.
        0x10000 + (this[index].code - 0xD800) * 0x400 + (this[index + 1].code - 0xDC00)
    } else {
        this[index].code
    }
    return scalar == 0x7B || isIdentifierStartScalar(scalar)
}

private fun appendScalar(builder: StringBuilder, codePoint: Int) {
    if (codePoint < 0x10000) {
        builder.append(codePoint.toChar())
    } else {
        // Splits a supplementary scalar into UTF-16: 0x1F600 has offset 0xF600, which gives high
        // D83D and low DE00.
        val offset = codePoint - 0x10000
        builder.append((0xD800 + offset / 0x400).toChar())
        builder.append((0xDC00 + offset % 0x400).toChar())
    }
}
