/*
 * Pairs a rewritten document with all diagnostics collected while validating it.
 */
package kon.validate

import kon.diagnostics.KonDiagnostic
import kon.model.KonDocument

class ValidatedDocument(
    val document: KonDocument,
    val diagnostics: List<KonDiagnostic>
)
