package kon.lexer

/**
 * Scans a template interpolation that starts at the dollar sign under [cursor].
 *
 * Both the braced form (`${a.b.c}`) and the simple form (`$name`) are accepted. When the dollar
 * sign is not followed by `{` or an identifier start, the cursor is rewound to the dollar sign
 * and null is returned. An invalid braced path is reported and skipped up to and including the
 * closing right brace, or up to the end of the line.
 *
 * @param cursor The source cursor, positioned on the dollar sign.
 * @param reportError A callback invoked with the line, column and message of an error.
 * @return The path segments when the interpolation is valid; null otherwise.
 */
internal fun scanTemplateSegments(
    cursor: SourceCursor,
    reportError: (line: Int, column: Int, message: String) -> Unit
): List<String>? {
    // Saved so the cursor can be rewound to the dollar sign and errors reported at its position.
    val dollarIndex = cursor.index
    val dollarLine = cursor.line
    val dollarColumn = cursor.column
    cursor.advanceScalar()
    if (cursor.atEnd) {
        cursor.rewindTo(dollarIndex, dollarLine, dollarColumn)
        return null
    }
    val afterDollar = cursor.currentScalar
    // A two-char scalar is a surrogate pair; decode it to its code point.
    val afterDollarCode = if (afterDollar.length == 2) {
        // For example, 0xD83D followed by 0xDE00 gives 0x10000 + 0x3D * 1024 + 0x200 = 0x1F600.
        0x10000 + (afterDollar[0].code - 0xD800) * 1024 + (afterDollar[1].code - 0xDC00)
    } else {
        afterDollar[0].code
    }
    if (afterDollarCode == '{'.code) {
        cursor.advanceScalar()
        val segments = ArrayList<String>()
        while (!cursor.atEnd) {
            val scalarText = cursor.currentScalar
            val cp = if (scalarText.length == 2) {
                0x10000 + (scalarText[0].code - 0xD800) * 1024 + (scalarText[1].code - 0xDC00)
            } else {
                scalarText[0].code
            }
            // An empty path, or a dot not followed by an identifier (`${}`, `${a.}`), ends up
            // reported as invalid.
            if (!isIdentifierStartScalar(cp)) break
            segments.add(munchIdentifier(cursor).toString())
            // Input that ends before the closing brace makes the path invalid.
            if (cursor.atEnd) {
                break
            }
            val c = cursor.current
            if (c == '.') {
                cursor.advanceScalar()
                continue
            }
            if (c == '}') {
                cursor.advanceScalar()
                return segments
            }

            // Any other character after a segment, as in `${a-b}`, makes the path invalid.
            break
        }

        reportError(dollarLine, dollarColumn, "invalid template path")
        // Recovery stops at a line break, so an unclosed brace cannot swallow later lines.
        while (!cursor.atEnd && cursor.current != '}' && cursor.current != '\n' && cursor.current != '\r') {
            cursor.advanceScalar()
        }
        if (!cursor.atEnd && cursor.current == '}') {
            cursor.advanceScalar()
        }
        return null
    }

    // The simple form takes exactly one identifier; a following dot is left for the caller.
    return if (isIdentifierStartScalar(afterDollarCode)) {
        val segment = munchIdentifier(cursor).toString()
        listOf(segment)
    } else {
        cursor.rewindTo(dollarIndex, dollarLine, dollarColumn)
        null
    }
}
