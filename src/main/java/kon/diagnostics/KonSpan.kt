/*
 * Where a diagnostic points, given by source name, line and column.
 */
package kon.diagnostics

data class KonSpan(
    val sourceName: String,
    val line: Int,
    val column: Int,
)
