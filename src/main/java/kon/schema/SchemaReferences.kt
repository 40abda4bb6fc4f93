/*
 * Finds schema reference lines among a source's leading comments and turns the accepted references
 * into one loaded schema set. schemaReferences walks whitespace, line comments and nested block
 * comments while tracking line and column, and stops at the first other character.
 * resolveSchemaReferences then reads, parses and meta-validates each reference through the
 * caller's read function before loading them together.
 */
package kon.schema

import kon.Kon
import kon.KonParseException
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.model.KonDocument

/**
 * Finds document-leading `// schema:` lines. Returns the references and diagnostics for malformed or unsupported
 * lines. Reference lines may appear before the first value, including in data documents, but not after it.
 */
fun schemaReferences(source: String, sourceName: String): Pair<List<KonSchemaReference>, List<KonDiagnostic>> {
    val references = mutableListOf<KonSchemaReference>()
    val diagnostics = mutableListOf<KonDiagnostic>()
    var index = 0
    var line = 1
    var column = 1

    // Consumes one char and updates line and column. A CRLF pair counts as one line break, and a
    // low surrogate adds no column, so a surrogate pair takes one column.
    fun advance() {
        val scalar = source[index++]
        when {
            scalar == '\r' -> {
                if (index < source.length && source[index] == '\n') index++
                line++
                column = 1
            }
            scalar == '\n' -> {
                line++
                column = 1
            }
            !scalar.isLowSurrogate() -> column++
        }
    }

    // A leading byte-order mark is skipped without moving the column.
    if (source.startsWith('\uFEFF')) index++
    while (index < source.length) {
        when {
            source[index].isWhitespace() -> advance()
            source.startsWith("//", index) -> {
                // The span is taken before consuming, so it points at the slashes.
                val span = KonSpan(sourceName, line, column)
                val start = index + 2
                // Stops on the line break without consuming it, and the whitespace branch then
                // counts it.
                while (index < source.length && source[index] != '\n' && source[index] != '\r') advance()
                val comment = source.substring(start, index).trimStart()
                if (comment.startsWith("schema:")) {
                    // This is everything after the first colon, trimmed: `//   schema:
                    // types/base.kon ` gives `types/base.kon`.
                    val location = comment.substringAfter(':').trim()
                    val reference = KonSchemaReference(location, span)
                    val scheme = Regex("""^[A-Za-z][A-Za-z0-9+.-]*:""").find(location)?.value
                    // An https location needs a non-empty authority (the text before the first
                    // slash or question mark) without '@', and must have no '#' or whitespace
                    // anywhere.
                    val safeHttpsLocation = location.startsWith("https://") &&
                        location.removePrefix("https://").substringBefore('/').substringBefore('?').let {
                            it.isNotEmpty() && !it.contains('@')
                        } &&
                        '#' !in location && location.none { it.isWhitespace() }
                    // Relative means non-empty with no leading scheme. Both `file:x` and `C:x`
                    // match the scheme pattern and are rejected.
                    val safeRelativeLocation = location.isNotEmpty() && scheme == null
                    if (safeRelativeLocation || safeHttpsLocation) {
                        references += reference
                    } else {
                        diagnostics += reference.error("invalid or unsupported schema reference '$location'")
                    }
                }
            }
            source.startsWith("/*", index) -> {
                advance(); advance()
                var depth = 1
                // Block comments nest by depth, and an unterminated one consumes the rest of the
                // source.
                while (index < source.length && depth > 0) when {
                    source.startsWith("/*", index) -> { advance(); advance(); depth++ }
                    source.startsWith("*/", index) -> { advance(); advance(); depth-- }
                    else -> advance()
                }
            }
            else -> break
        }
    }
    // Schema lines after the first value are never reached, so they produce neither references nor
    // diagnostics.
    return references to diagnostics
}

/**
 * Reads, parses, meta-validates, and merges all schema references. Every diagnostic names the failing reference;
 * documents exist only if every reference loaded and validated.
 */
fun resolveSchemaReferences(
    references: List<KonSchemaReference>,
    read: (KonSchemaReference) -> String?
): KonSchemaResolution {
    val documents = mutableListOf<KonDocument>()
    val diagnostics = mutableListOf<KonDiagnostic>()
    for (reference in references) {
        val source = read(reference)
        if (source == null) {
            diagnostics += reference.error("cannot resolve schema '${reference.location}'")
            continue
        }
        val parsed = Kon.parse(source, sourceName = reference.location)
        val document = parsed.document
        if (!parsed.isValid || document == null) {
            diagnostics += reference.error(
                "invalid schema '${reference.location}': ${parsed.diagnostics.firstOrNull()?.render() ?: "no document"}"
            )
            continue
        }
        // Only ERROR-severity meta findings reject a schema, and only the first one is quoted.
        val metaErrors = MetaSchema.set.validate(document, reference.location).filter { it.severity == Severity.ERROR }
        if (metaErrors.isNotEmpty()) {
            diagnostics += reference.error(
                "invalid schema '${reference.location}': ${metaErrors.first().render()}"
            )
            continue
        }
        documents += document
    }
    // One failed reference discards all documents. An empty reference list yields no set and no
    // diagnostics.
    if (diagnostics.isNotEmpty() || references.isEmpty()) return KonSchemaResolution(null, diagnostics)
    return try {
        // Documents keep reference order. The set is named after the first reference, which also
        // carries any load failure.
        KonSchemaResolution(KonSchemaSet.load(references.first().location, *documents.toTypedArray()), emptyList())
    } catch (failure: KonParseException) {
        KonSchemaResolution(
            null,
            listOf(references.first().error("invalid schema set: ${failure.diagnostics.firstOrNull()?.render() ?: failure.message}"))
        )
    }
}

fun KonSchemaReference.error(message: String): KonDiagnostic =
    KonDiagnostic(Severity.ERROR, KonErrorCode.E_SCHEMA_REFERENCE, span, message)
