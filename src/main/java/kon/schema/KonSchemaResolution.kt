package kon.schema

import kon.diagnostics.KonDiagnostic

/**
 * The outcome of resolving a kon document's schema references.
 *
 * @property schema the resolved schema, or `null` when none was produced.
 * @property diagnostics the diagnostics collected during resolution.
 */
class KonSchemaResolution(
    val schema: KonSchemaSet?,
    val diagnostics: List<KonDiagnostic>,
)
