/*
 * Walks a source string, keeping the UTF-16 index together with a 1-based line and column. Columns
 * count scalars, so a surrogate pair moves index by 2 but column by 1. Only advanceNewline starts
 * a new line, so line breaks must be consumed with it rather than with advanceScalar. current,
 * currentScalar and advanceScalar read source[index] and need !atEnd.
 */
package kon.lexer

internal class SourceCursor(
    val source: String,
) {
    var index: Int = 0
    var line: Int = 1
    var column: Int = 1

    val atEnd: Boolean get() = index >= source.length
    val current: Char get() = source[index]

    val currentScalar: String get() {
        val first = source[index]
        val next = peek()
        // A high surrogate without a following low surrogate is returned alone as one character.
        return if (isHighSurrogate(first) && next != null && isLowSurrogate(next)) {
            "$first$next"
        } else {
            first.toString()
        }
    }

    fun startsWith(text: String, offset: Int = index): Boolean = source.startsWith(text, offset)

    fun advanceScalar() {
        val first = source[index]
        val next = peek()
        val scalarLength =
            if (isHighSurrogate(first) && next != null && isLowSurrogate(next)) {
                2
            } else {
                1
            }
        index += scalarLength
        column += 1
    }

    fun advanceNewline(): Boolean {
        if (atEnd) return false

        return when (current) {
            '\n' -> {
                index += 1
                startNewLine()
                true
            }

            '\r' -> {
                index += 1
                // A CRLF pair counts as a single line break.
                if (!atEnd && current == '\n') index += 1
                startNewLine()
                true
            }

            else -> false
        }
    }

    fun skipBom() {
        // The BOM is skipped only at index 0 and does not change the column.
        if (index == 0 && source.startsWith("\uFEFF")) index += 1
    }

    fun peek(): Char? = if (index + 1 < source.length) source[index + 1] else null

    private fun startNewLine() {
        line += 1
        column = 1
    }
}
