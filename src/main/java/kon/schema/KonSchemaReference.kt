package kon.schema

import kon.diagnostics.KonSpan

/** A schema location together with the span it was written at. */
data class KonSchemaReference(val location: String, val span: KonSpan)
