/*
 * Parses JSON text into a tree of JsonValue nodes and collects parse errors as KonDiagnostic
 * entries instead of throwing. parse calls parseValue, which looks at the first character and
 * hands off to the object, array, string, keyword or number reader. All of these share one
 * SourceCursor and one diagnostics list, and each leaves the cursor just past what it consumed.
 * Object and array loops recover from a bad entry by reporting it and calling syncToDelimiter, so
 * later entries are still read. The final value is kept only if no diagnostic at all was recorded.
 */
package kon.json

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.lexer.SourceCursor
import kon.lexer.charDigitValue
import kon.lexer.isDecimalDigit
import kon.lexer.isHexDigit

/**
 * A JSON parser: object, array, string, number, and the literal keywords
 * true/false/null.
 *
 * Rejected, each with a diagnostic: comments, trailing commas, single
 * quotes (simply not a valid token), unquoted keys, and leading zeros.
 * On a malformed value the parser reports a diagnostic, syncs to the next
 * ',' / ']' / '}', and continues — so a single bad entry inside an object
 * does not swallow the rest of the tree.
 */
internal class JsonParser(source: String) {

    /**
     * Shared by every method; a method that returns leaves the cursor on the first character it
     * did not consume, which is what the caller inspects next.
     */
    private val cursor = SourceCursor(source)
    /**
     * Accumulates across recovery, so one input can produce several entries; parse uses its
     * emptiness to decide whether the tree is returned.
     */
    private val diagnostics = ArrayList<KonDiagnostic>()

    fun parse(): JsonParseResult {
        skipWhitespace()
        if (cursor.atEnd) {
            report("expected a JSON value")
            return JsonParseResult(null, diagnostics)
        }
        val value = parseValue()
        skipWhitespace()
        // A null value always comes with a diagnostic already recorded, so trailing text after a
        // failed value is not flagged a second time.
        if (value != null && !cursor.atEnd) {
            report("unexpected trailing content")
        }
        // Recovered errors also withhold the tree: for {"a":1,} a JsonObject holding member a is
        // built, but the "trailing comma" diagnostic makes the returned value null.
        return JsonParseResult(if (diagnostics.isEmpty()) value else null, diagnostics)
    }

    /** Parses one JSON value at the cursor; null on a local error. */
    private fun parseValue(): JsonValue? {
        if (cursor.atEnd) {
            report("expected a JSON value")
            return null
        }
        // The letters t, f and n commit to a keyword, so input such as nul reports "invalid
        // literal" where the match fails, here at end of input.
        return when (val c = cursor.current) {
            '{' -> parseObject()
            '[' -> parseArray()
            '"' -> parseString()?.let { JsonString(it) }
            't' -> if (parseKeyword("true")) JsonBoolean(true) else null
            'f' -> if (parseKeyword("false")) JsonBoolean(false) else null
            'n' -> if (parseKeyword("null")) JsonNullValue else null
            else -> if (c == '-' || c in '0'..'9') {
                // Only '-' or a digit can start a number, so input starting with '+' or '.' falls
                // through to "expected a JSON value".
                parseNumber()
            } else {
                report("expected a JSON value")
                null
            }
        }
    }

    /**
     * Matches the literal one character at a time and consumes each match. It does not check what
     * follows, so truex yields true and leaves x for the caller to reject.
     */
    private fun parseKeyword(literal: String): Boolean {
        for (expected in literal) {
            if (cursor.atEnd || cursor.current != expected) {
                report("invalid literal")
                return false
            }
            cursor.advanceScalar()
        }
        return true
    }

    /**
     * seenKeys is created fresh for each object, so duplicate keys are only detected among
     * siblings, never across nesting levels.
     */
    private fun parseObject(): JsonObject? {
        cursor.advanceScalar() // consume '{'
        val members = ArrayList<JsonMember>()
        val seenKeys = LinkedHashSet<String>()
        skipWhitespace()
        while (true) {
            if (cursor.atEnd) {
                report("unterminated object")
                return null
            }
            if (cursor.current == '}') {
                cursor.advanceScalar()
                return JsonObject(members)
            }
            // A null member has already been reported by parseMember; the loop still goes on to
            // look for a separator.
            val member = parseMember(seenKeys)
            if (member != null) members.add(member)
            skipWhitespace()
            if (cursor.atEnd) {
                report("unterminated object")
                return null
            }
            when (cursor.current) {
                ',' -> {
                    cursor.advanceScalar()
                    skipWhitespace()
                    if (cursor.atEnd) {
                        report("unterminated object")
                        return null
                    }
                    // The trailing comma is reported, but the object is still closed and returned
                    // so the enclosing value keeps parsing normally.
                    if (cursor.current == '}') {
                        report("trailing comma")
                        cursor.advanceScalar()
                        return JsonObject(members)
                    }
                }
                '}' -> {
                    cursor.advanceScalar()
                    return JsonObject(members)
                }
                else -> {
                    // Only reported after a good member, because a failed member already left a
                    // diagnostic at this spot.
                    if (member != null) report("expected ',' or '}'")
                    // Sync to the next member/object boundary.
                    when (syncToDelimiter()) {
                        ',' -> { // the parsed member's trailing comma
                            cursor.advanceScalar()
                            skipWhitespace()
                        }
                        '}' -> {
                            cursor.advanceScalar()
                            return JsonObject(members)
                        }
                        ']' -> {
                            // A stray ']' is reported and skipped, and the loop continues. For
                            // {"a":1]} this gives "expected ',' or '}'" and then "expected '}'",
                            // after which the '}' closes the object.
                            report("expected '}'")
                            cursor.advanceScalar() // stray terminator
                        }
                        null -> {
                            report("unterminated object")
                            return null
                        }
                    }
                }
            }
        }
    }

    /** Parses `key ':' value` inside an object; null on a local error. */
    private fun parseMember(seenKeys: MutableSet<String>): JsonMember? {
        // Reads cursor.current without an end check; parseObject only calls this after confirming
        // the cursor is not at end.
        if (cursor.current != '"') {
            report("expected a property name")
            return null
        }
        // Captured before parseString moves the cursor, so both the duplicate-key diagnostic and
        // keySpan point at the key's opening quote.
        val keyLine = cursor.line
        val keyColumn = cursor.column
        val key = parseString() ?: return null
        skipWhitespace()
        if (cursor.atEnd || cursor.current != ':') {
            report("expected ':'")
            return null
        }
        cursor.advanceScalar()
        skipWhitespace()
        val value = parseValue() ?: return null
        // Runs only after the value parsed, so a key whose value failed is never recorded. For
        // {"a":1,"a":2} the second a is reported at its quote, yet both members stay in the list.
        if (!seenKeys.add(key)) {
            reportAt(keyLine, keyColumn, "duplicate key '$key'")
        }
        return JsonMember(key, value, JsonPosition(keyLine, keyColumn))
    }

    /**
     * Mirrors parseObject, with ']' as the closer and no key tracking. A null element is dropped
     * after its diagnostic.
     */
    private fun parseArray(): JsonArray? {
        cursor.advanceScalar() // consume '['
        val elements = ArrayList<JsonValue>()
        skipWhitespace()
        while (true) {
            if (cursor.atEnd) {
                report("unterminated array")
                return null
            }
            if (cursor.current == ']') {
                cursor.advanceScalar()
                return JsonArray(elements)
            }
            val element = parseValue()
            if (element != null) elements.add(element)
            skipWhitespace()
            if (cursor.atEnd) {
                report("unterminated array")
                return null
            }
            when (cursor.current) {
                ',' -> {
                    cursor.advanceScalar()
                    skipWhitespace()
                    if (cursor.atEnd) {
                        report("unterminated array")
                        return null
                    }
                    if (cursor.current == ']') {
                        report("trailing comma")
                        cursor.advanceScalar()
                        return JsonArray(elements)
                    }
                }
                ']' -> {
                    cursor.advanceScalar()
                    return JsonArray(elements)
                }
                else -> {
                    // Skipped for a failed element, because parseValue already reported at this
                    // position.
                    if (element != null) report("expected ',' or ']'")
                    when (syncToDelimiter()) {
                        ',' -> {
                            cursor.advanceScalar()
                            skipWhitespace()
                        }
                        ']' -> {
                            cursor.advanceScalar()
                            return JsonArray(elements)
                        }
                        '}' -> {
                            // A stray '}' inside an array is reported and consumed, and element
                            // parsing resumes after it.
                            report("expected ']'")
                            cursor.advanceScalar() // stray terminator
                        }
                        null -> {
                            report("unterminated array")
                            return null
                        }
                    }
                }
            }
        }
    }

    /** Parses a double-quoted string (cursor on the opening quote). */
    private fun parseString(): String? {
        // Kept so that end of input, even inside an escape, is reported at the opening quote
        // rather than at the end of the text.
        val startLine = cursor.line
        val startColumn = cursor.column
        cursor.advanceScalar() // consume '"'
        val sb = StringBuilder()
        while (true) {
            if (cursor.atEnd) {
                reportAt(startLine, startColumn, "unterminated string")
                return null
            }
            when (val c = cursor.current) {
                '"' -> {
                    cursor.advanceScalar() // consume closing quote
                    return sb.toString()
                }
                '\\' -> if (!parseEscape(sb, startLine, startColumn)) return null
                else -> {
                    // Characters below 0x20, including a raw line break, must be escaped; the
                    // diagnostic points at the offending character itself.
                    if (c.code < 0x20) {
                        report("raw control character in string")
                        return null
                    }
                    sb.append(cursor.currentScalar)
                    cursor.advanceScalar()
                }
            }
        }
    }

    /**
     * Parses one escape sequence after a backslash (cursor on the
     * backslash). Returns false on any error; for EOF inside the escape the
     * diagnostic refers to the opening quote via [quoteLine].
     */
    private fun parseEscape(sb: StringBuilder, quoteLine: Int, quoteColumn: Int): Boolean {
        // Position of the backslash; unknown escapes and unpaired surrogates are reported here.
        val escapeLine = cursor.line
        val escapeColumn = cursor.column
        cursor.advanceScalar() // consume '\'
        if (cursor.atEnd) {
            reportAt(quoteLine, quoteColumn, "unterminated string")
            return false
        }
        if (cursor.current == 'u') {
            cursor.advanceScalar() // consume 'u'
            val first = scanHexUnit() ?: return false
            if (first in 0xDC00..0xDFFF) {
                val offending = first.toString(16)
                reportAt(escapeLine, escapeColumn,
                    "unpaired surrogate escape '\\u$offending'")
                return false
            }
            if (first in 0xD800..0xDBFF) {
                // Leading surrogate: a trailing \uXXXX must follow.
                if (!cursor.atEnd && cursor.current == '\\' &&
                    cursor.peek() == 'u') {
                    val trailLine = cursor.line
                    val trailColumn = cursor.column
                    cursor.advanceScalar() // backslash
                    cursor.advanceScalar() // 'u'
                    val second = scanHexUnit() ?: return false
                    if (second !in 0xDC00..0xDFFF) {
                        val offending = second.toString(16)
                        reportAt(trailLine, trailColumn,
                            "unpaired surrogate escape '\\u$offending'")
                        return false
                    }
                    sb.append(first.toChar())
                    sb.append(second.toChar())
                    return true
                }
                val offending = first.toString(16)
                reportAt(escapeLine, escapeColumn,
                    "unpaired surrogate escape '\\u$offending'")
                return false
            }
            // A non-surrogate unit is a complete BMP character and is appended as a single char.
            sb.append(first.toChar())
            return true
        }
        val mapped: Char? = when (cursor.current) {
            '"' -> '"'
            '\\' -> '\\'
            '/' -> '/'
            'b' -> '\b'
            'f' -> '\u000C'
            'n' -> '\n'
            'r' -> '\r'
            't' -> '\t'
            else -> null
        }
        // A backslash before a real line break is still an unknown escape, but the break is
        // consumed through advanceNewline so line and column counting stays correct.
        val newlineEscape = cursor.current == '\n' || cursor.current == '\r'
        if (newlineEscape) {
            cursor.advanceNewline() // consume the real line break
        } else {
            cursor.advanceScalar() // consume the escaped character
        }
        // The character has been consumed even on failure; the report still points at the
        // backslash.
        if (mapped == null) {
            reportAt(escapeLine, escapeColumn, "unknown escape sequence")
            return false
        }
        sb.append(mapped)
        return true
    }

    /**
     * Reads exactly four hex digits after `\u`; returns the UTF-16 code
     * unit, or null with a diagnostic at the current position on error
     * (including EOF mid-sequence).
     */
    private fun scanHexUnit(): Int? {
        // Digits accumulate most significant first, so 0041 yields 0x41. A bad digit is reported
        // at that digit, not at the backslash.
        var value = 0
        repeat(4) {
            if (cursor.atEnd || !isHexDigit(cursor.current)) {
                report("expected four hex digits after '\\u'")
                return null
            }
            value = value * 16 + charDigitValue(cursor.current)
            cursor.advanceScalar()
        }
        return value
    }

    /**
     * Parses and validates a JSON number against the grammar:
     *   number = [ '-' ] int [ frac ] [ exp ]
     *   int    = '0' | [1-9] DIGIT*
     * Only the exact token text is kept.
     */
    private fun parseNumber(): JsonNumber? {
        // Taken before anything is consumed, so the span is the '-' or the first digit.
        val span = JsonPosition(cursor.line, cursor.column)
        val sb = StringBuilder()
        // Optional sign.
        if (cursor.current == '-') {
            sb.append('-')
            cursor.advanceScalar()
            // Rejects a lone "-" and forms like "-x".
            if (cursor.atEnd || !isDecimalDigit(cursor.current)) {
                report("expected a digit after '-'")
                return null
            }
        }
        // Integer part: a single zero, or a non-zero digit followed by more.
        if (cursor.current == '0') {
            sb.append('0')
            cursor.advanceScalar()
            if (!cursor.atEnd && isDecimalDigit(cursor.current)) {
                report("leading zeros are not allowed")
                return null
            }
        } else {
            // Here the character is always 1 to 9: parseValue only calls this on '-' or a digit,
            // and a '-' has already been checked to be followed by a digit.
            sb.append(cursor.current)
            cursor.advanceScalar()
            munchDigits(sb)
        }
        // Optional fraction: '.' digit+ (digits required after the dot).
        if (!cursor.atEnd && cursor.current == '.') {
            sb.append('.')
            cursor.advanceScalar()
            if (cursor.atEnd || !isDecimalDigit(cursor.current)) {
                report("expected a digit after '.'")
                return null
            }
            munchDigits(sb)
        }
        // Optional exponent: 'e'|'E' [ '+' | '-' ] digit+.
        if (!cursor.atEnd && (cursor.current == 'e' || cursor.current == 'E')) {
            sb.append(cursor.current)
            cursor.advanceScalar()
            if (!cursor.atEnd &&
                (cursor.current == '+' || cursor.current == '-')) {
                sb.append(cursor.current)
                cursor.advanceScalar()
            }
            if (cursor.atEnd || !isDecimalDigit(cursor.current)) {
                report("expected a digit in the exponent")
                return null
            }
            munchDigits(sb)
        }
        // Stops at the first character outside the grammar; for 12abc the token is "12" and the
        // caller deals with the a.
        return JsonNumber(sb.toString(), span)
    }

    private fun munchDigits(sb: StringBuilder) {
        while (!cursor.atEnd && isDecimalDigit(cursor.current)) {
            sb.append(cursor.current)
            cursor.advanceScalar()
        }
    }

    /**
     * Accepts only space, tab, LF and CR. Any other character, such as a form feed, ends the skip
     * and is then rejected by whichever reader runs next.
     */
    private fun skipWhitespace() {
        while (!cursor.atEnd) {
            when (cursor.current) {
                ' ', '\t' -> cursor.advanceScalar()
                '\n', '\r' -> cursor.advanceNewline()
                else -> return
            }
        }
    }

    /**
     * Skips to the next ',', ']' or '}' without tracking nesting. Stops AT
     * the delimiter (cursor un-advanced) or at EOF (returns null).
     */
    private fun syncToDelimiter(): Char? {
        // Used only for recovery; a delimiter belonging to nested content is taken as the current
        // container's boundary.
        while (!cursor.atEnd) {
            when (val c = cursor.current) {
                ',', ']', '}' -> return c
                '\n', '\r' -> cursor.advanceNewline()
                else -> cursor.advanceScalar()
            }
        }
        return null
    }

    private fun report(message: String) {
        reportAt(cursor.line, cursor.column, message)
    }

    /**
     * Every diagnostic is an ERROR with code E_PARSE and source name "json"; convertJsonToKon
     * replaces that source name with the caller's label.
     */
    private fun reportAt(line: Int, column: Int, message: String) {
        diagnostics.add(KonDiagnostic(
            severity = Severity.ERROR,
            code = KonErrorCode.E_PARSE,
            span = KonSpan("json", line, column),
            message = message
        ))
    }
}
