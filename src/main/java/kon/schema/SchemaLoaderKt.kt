/*
 * Loads a list of parsed schema documents into a KonSchemaSet and also provides the identifier and
 * dotted-path checks the loader uses. loadSchemaSet walks every document through one SchemaLoader
 * over one builder, finalizes it, joins the loader and builder diagnostics, and throws when any of
 * them is an error. The checks step through strings by Unicode scalar and join valid surrogate
 * pairs into one code point.
 */
@file:JvmName("SchemaLoaderKt")

package kon.schema

import kon.KonParseException
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.Severity
import kon.lexer.isIdentifierPartScalar
import kon.lexer.isIdentifierStartScalar
import kon.model.KonDocument

/**
 * Load a KON schema — a set of schema documents — into a [KonSchemaSet].
 *
 * Every document is walked into one shared builder; the walker's diagnostics
 * and the builder's collected diagnostics are then checked together.
 *
 * @throws KonParseException if the assembled definitions carry error-severity
 *   diagnostics, which surface through [KonParseException.diagnostics].
 */
fun loadSchemaSet(
    sourceName: String,
    schemas: List<KonDocument>,
    allowExternalTypes: Boolean = false,
): KonSchemaSet {
    val builder = KonSchemaBuilder()
    val loader = SchemaLoader(builder, sourceName)
    for (schema in schemas) loader.walkDocument(schema)
    // finalize runs before the diagnostics are gathered, so whatever it adds to
    // collectedDiagnostics is part of the error check.
    val built = builder.finalize(allowExternalTypes)
    // Loader diagnostics come first in the joined list, so a walking error is the one shown in the
    // exception message.
    val diagnostics = loader.diagnostics + builder.collectedDiagnostics
    if (diagnostics.any { it.severity == Severity.ERROR }) {
        throw schemaFailure(diagnostics)
    }
    return built
}

private fun schemaFailure(diagnostics: List<KonDiagnostic>): KonParseException {
    // first cannot fail here, because the caller throws only when an ERROR diagnostic exists.
    val firstError = diagnostics.first { it.severity == Severity.ERROR }
    // The count covers every other diagnostic, warnings included, so three diagnostics give "(+2
    // more diagnostics)".
    val further = diagnostics.size - 1
    val suffix = if (further == 0) "" else " (+$further more diagnostics)"
    return KonParseException("KON schema failed: ${firstError.render()}$suffix", diagnostics)
}

internal fun isSimpleIdentifier(text: String): Boolean {
    // An empty string fails, as does one whose first scalar cannot start an identifier.
    if (text.isEmpty() || !isIdentifierStartScalar(scalarAt(text, 0))) return false
    var index = scalarLengthAt(text, 0)
    while (index < text.length) {
        if (!isIdentifierPartScalar(scalarAt(text, index))) return false
        index += scalarLengthAt(text, index)
    }
    return true
}

/**
 * Each segment must be an identifier and segments are joined by single dots: "a.b" passes, while
 * "", "a.", ".a" and "a..b" all fail.
 */
internal fun isDottedPath(text: String): Boolean {
    var index = 0
    while (index < text.length) {
        if (!isIdentifierStartScalar(scalarAt(text, index))) return false
        index += scalarLengthAt(text, index)
        while (index < text.length && isIdentifierPartScalar(scalarAt(text, index))) {
            index += scalarLengthAt(text, index)
        }
        // Success is possible only when the text ends right after a segment, which is why the loop
        // exit after a trailing dot returns false.
        if (index >= text.length) return true
        if (text[index] != '.') return false
        index++
    }
    return false
}

private fun scalarAt(text: String, index: Int): Int {
    val c = text[index]
    // A lone or unpaired surrogate is returned as its own code unit.
    if (c.isHighSurrogate() && index + 1 < text.length && text[index + 1].isLowSurrogate()) {
        return Character.toCodePoint(c, text[index + 1])
    }
    return c.code
}

/**
 * This uses the same pairing rule as scalarAt, so the index always moves past exactly the scalar
 * that was just read.
 */
private fun scalarLengthAt(text: String, index: Int): Int =
    if (
        index + 1 < text.length &&
        text[index].isHighSurrogate() &&
        text[index + 1].isLowSurrogate()
    ) {
        2
    } else {
        1
    }
