/*
 * Advances the cursor past a run of ASCII letters, digits, underscores and dots, stopping at any
 * other character or at the end of input.
 */
@file:JvmName("SwallowRunKt")

package kon.lexer

internal fun swallowMalformedRun(cursor: SourceCursor) {
    while (!cursor.atEnd) {
        val current = cursor.current
        val continues =
            current in '0'..'9' ||
                current in 'a'..'z' ||
                current in 'A'..'Z' ||
                current == '_' ||
                current == '.'
        if (!continues) break
        cursor.advanceScalar()
    }
}
