/*
 * Validates a captured FloatRun and reads its suffix from the cursor. It produces the literal text
 * with underscores removed and whether the literal is a Float.
 */
package kon.lexer

// Finishes a captured run: rejects stray underscores, takes the f/F
// suffix, rejects an L/l suffix
internal fun parseFloatRun(
    run: FloatRun,
    cursor: SourceCursor,
    startLine: Int,
    startColumn: Int,
    reportError: (Int, Int, String) -> Unit,
): FloatScanResult? {
    for (i in run.text.indices) {
        // An underscore needs a digit or another underscore on both sides. A double underscore
        // between digits passes, while one next to a dot, sign, exponent marker or either end is
        // reported.
        if (run.text[i] == '_') {
            val digitBefore = i > 0 && (isDecimalDigit(run.text[i - 1]) || run.text[i - 1] == '_')
            val digitAfter = i < run.text.lastIndex && (isDecimalDigit(run.text[i + 1]) || run.text[i + 1] == '_')
            if (!digitBefore || !digitAfter) {
                reportError(startLine, startColumn, "underscore must sit between digits")
                swallowMalformedRun(cursor)
                return null
            }
        }
    }
    // f/F makes a Float literal rather than a Double one
    val isFloat = if (!cursor.atEnd && cursor.current in "fF") {
        cursor.advanceScalar()
        true
    } else {
        false
    }
    // L is valid on integers but not floats
    if (!cursor.atEnd && cursor.current in "Ll") {
        reportError(startLine, startColumn, "L suffix is not allowed on floating-point literals")
        swallowMalformedRun(cursor)
        return null
    }
    // For "1_000.5f" the result is "1000.5" with isFloat true.
    return FloatScanResult(run.text.replace("_", ""), isFloat)
}
