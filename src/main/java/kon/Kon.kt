/*
 * Turns KON source text into a document by lexing it, parsing the tokens and then evaluating the
 * syntax tree, with diagnostics from every phase gathered into one list. Schema references are
 * read from the raw source on their own and attached to the evaluated document. parseOrThrow turns
 * a failed result into an exception, and canonicalize renders a document back to text.
 */
package kon

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.Severity
import kon.eval.evaluateDocument
import kon.lexer.lex
import kon.model.KonDocument
import kon.parser.parseTokens
import kon.schema.schemaReferences
import kon.write.renderCanonicalDocument

object Kon {
    fun parse(source: String, sourceName: String = "document.kon"): KonParseResult {
        val lexed = lex(source, sourceName)
        val parsed = parseTokens(lexed.tokens)
        // `// schema:` references are collected separately from the parse and attached to the
        // evaluated document afterwards.
        val (references, referenceDiagnostics) = schemaReferences(source, sourceName)
        val phaseDiagnostics = mutableListOf<KonDiagnostic>().apply {
            addAll(referenceDiagnostics)
            addAll(lexed.diagnostics)
            addAll(parsed.diagnostics)
        }
        // Only an E_PARSE error stops the pipeline here, so errors with other codes from lexing or
        // reference scanning still let evaluation run.
        val illFormed = phaseDiagnostics.any {
            it.severity == Severity.ERROR && it.code == KonErrorCode.E_PARSE
        }
        if (illFormed) return KonParseResult(phaseDiagnostics, null)
        // Evaluation errors go into the same list, after the reference, lex and parse diagnostics.
        val document = evaluateDocument(parsed.file) { span, code, message ->
            phaseDiagnostics += KonDiagnostic(Severity.ERROR, code, span, message)
        }
        return KonParseResult(phaseDiagnostics, KonDocument(document.roots, references))
    }

    fun parseOrThrow(source: String, sourceName: String = "document.kon"): KonDocument {
        val result = parse(source, sourceName)
        val document = result.document
        // Warnings alone still return the document, but any error, including one from evaluation,
        // throws.
        if (result.isValid && document != null) return document
        throw parseFailure(result.diagnostics)
    }

    fun canonicalize(document: KonDocument): String = renderCanonicalDocument(document)

    private fun parseFailure(diagnostics: List<KonDiagnostic>): KonParseException {
        val firstError = diagnostics.first { it.severity == Severity.ERROR }
        // Warnings count here too: one error and two warnings give " (+2 more diagnostics)".
        val further = diagnostics.size - 1
        val suffix = if (further == 0) "" else " (+$further more diagnostics)"
        return KonParseException("KON parse failed: ${firstError.render()}$suffix", diagnostics)
    }
}
