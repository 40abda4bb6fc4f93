package kon.parser

import kon.diagnostics.KonDiagnostic
import kon.tree.CstFile

/** The result of parsing a KON source text. */
class ParseResult(
    val file: CstFile,
    val diagnostics: List<KonDiagnostic>,
)
