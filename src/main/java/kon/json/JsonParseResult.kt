package kon.json

import kon.diagnostics.KonDiagnostic

/**
 * The JSON parser's outcome: when [diagnostics] is non-empty, [value] is
 * null; otherwise [value] is the parsed tree.
 */
class JsonParseResult(
    val value: JsonValue?,
    val diagnostics: List<KonDiagnostic>
)
