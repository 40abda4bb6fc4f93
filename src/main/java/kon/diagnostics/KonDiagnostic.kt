/*
 * One reported problem; render formats it as name:line:column: severity: message (CODE).
 */
package kon.diagnostics

data class KonDiagnostic(
    val severity: Severity,
    val code: KonErrorCode,
    val span: KonSpan,
    val message: String,
) {
    fun render(): String =
        "${span.sourceName}:${span.line}:${span.column}: ${severity.rendered}: $message (${code.name})"
}
