package kon.lexer

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.Severity

/** Result of tokenising a KON source string. */
data class LexResult(
    val tokens: List<Token>,
    val diagnostics: List<KonDiagnostic>,
) {
    /**
     * Only ERROR severity counts; other diagnostics leave this false.
     */
    val hasErrors: Boolean get() = diagnostics.any { it.severity == Severity.ERROR }
}
