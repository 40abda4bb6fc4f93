/*
 * Pairs diagnostics with an optional document; it is valid when it has no ERROR diagnostics, and
 * warnings are allowed.
 */
package kon

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.Severity
import kon.model.KonDocument

class KonParseResult(
    val diagnostics: List<KonDiagnostic>,
    val document: KonDocument?,
) {
    val isValid: Boolean get() = diagnostics.none { it.severity == Severity.ERROR }
}
