package kon.schema

import kon.KonParseException
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity

// The neutral source position for programmatic (non-parsed) diagnostics.
val neutralSchemaSpan: KonSpan = KonSpan("schema", 1, 1)

// Builds and finalizes a schema in one step; throws [KonParseException]
// carrying the collected diagnostics when any ERROR occurred.
fun buildSchemaSet(build: KonSchemaBuilder.() -> Unit): KonSchemaSet {
    val builder = KonSchemaBuilder().apply(build)
    // Diagnostics are read after finalize, so any it reports are counted.
    val set = builder.finalize()
    val diagnostics = builder.collectedDiagnostics
    if (diagnostics.any { it.severity == Severity.ERROR }) {
        throw schemaFailure(diagnostics)
    }
    return set
}

private fun schemaFailure(diagnostics: List<KonDiagnostic>): KonParseException {
    // Only reached when some ERROR exists, so first cannot throw.
    val first = diagnostics.first { it.severity == Severity.ERROR }
    // Counts every other diagnostic, warnings too: one error plus two warnings gives " (+2 more
    // diagnostics)".
    val more = diagnostics.size - 1
    val suffix = if (more == 0) "" else " (+$more more diagnostics)"
    return KonParseException("KON schema failed: ${first.render()}$suffix", diagnostics)
}

// Renders a type reference back to source-like form.
internal fun renderTypeRef(reference: TypeRef): String = when (reference) {
    is Named -> reference.name
    is Nullable -> "${renderTypeRef(reference.inner)}?"
    is ListOf -> "List<${renderTypeRef(reference.element)}>"
}

// The segment after the last `.`.
internal fun simpleNameOf(fqn: String): String {
    val dot = fqn.lastIndexOf('.')
    // "a.b.C" gives "C"; with no dot the whole string returns.
    return if (dot < 0) fqn else fqn.substring(dot + 1)
}
