/*
 * How serious a diagnostic is; rendered gives the lowercase name, "error" or "warning".
 */
package kon.diagnostics

enum class Severity {
    ERROR, WARNING;

    val rendered: String get() = name.lowercase()
}
