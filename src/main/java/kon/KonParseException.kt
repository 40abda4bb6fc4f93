package kon

import kon.diagnostics.KonDiagnostic

/** Thrown by [Kon.parseOrThrow] on failure. Carries every diagnostic, not just the first. */
class KonParseException(
    message: String,
    val diagnostics: List<KonDiagnostic>,
) : Exception(message)
