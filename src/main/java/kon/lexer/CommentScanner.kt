package kon.lexer

internal object CommentScanner {
    private const val OPEN = "/*"
    private const val CLOSE = "*/"

    fun scan(cursor: SourceCursor): Result {
        // Consume the opener; an immediate close is an empty comment, then check for a KDoc marker
        cursor.advanceScalar()
        cursor.advanceScalar()
        if (cursor.startsWith(CLOSE)) {
            cursor.advanceScalar()
            cursor.advanceScalar()
            return Result(closed = true, kdoc = false, content = "")
        }
        val kdoc: Boolean
        val contentStart: Int
        if (!cursor.atEnd && cursor.current == '*') {
            kdoc = true
            cursor.advanceScalar()
            contentStart = cursor.index
        } else {
            kdoc = false
            contentStart = cursor.index
        }
        var depth = 1
        while (!cursor.atEnd) {
            if (cursor.startsWith(OPEN)) {
                depth++
                cursor.advanceScalar()
                cursor.advanceScalar()
                continue
            }
            if (cursor.startsWith(CLOSE)) {
                depth--
                if (depth == 0) {
                    val closeStart = cursor.index
                    cursor.advanceScalar()
                    cursor.advanceScalar()
                    val content = if (kdoc) slice(cursor.source, contentStart, closeStart) else ""
                    return Result(closed = true, kdoc = kdoc, content = content)
                }
                cursor.advanceScalar()
                cursor.advanceScalar()
                continue
            }
            // Line breaks are consumed by advanceNewline and any other scalar by advanceScalar.
            if (!cursor.advanceNewline()) cursor.advanceScalar()
        }
        return Result(closed = false, kdoc = kdoc, content = "")
    }

    data class Result(val closed: Boolean, val kdoc: Boolean, val content: String)

    private fun slice(text: String, start: Int, end: Int): String {
        val content = StringBuilder()
        for (index in start until end) {
            content.append(text[index])
        }
        return content.toString()
    }
}
