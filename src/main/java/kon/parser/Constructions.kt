package kon.parser

import kon.diagnostics.KonSpan
import kon.lexer.Token
import kon.tree.CstConstruction
import kon.tree.CstIdentifierSegment
import kon.tree.CstListLiteral
import kon.tree.CstLiteralValue
import kon.tree.CstObjectLiteral
import kon.tree.CstPathSegment
import kon.tree.CstValue

/**
 * Parses a dotted type path (one or more identifier segments separated by `.`). Whitespace before a dot is
 * reported and ends the path with the segments read so far. Returns `null` when a dot is not followed by a
 * segment or when whitespace precedes the segment after a dot.
 */
internal fun ParserContext.parsePath(): List<CstPathSegment>? {
    val segments = mutableListOf<CstPathSegment>()
    // The cast throws if the current token is not an identifier, so callers must check first.
    val first = advance() as Token.Identifier
    segments.add(CstIdentifierSegment(first.name, first.span))
    while (currentIsPunct(Token.Punctuation.Kind.DOT)) {
        // Unlike whitespace after a dot, this keeps the segments read so far and leaves the dot
        // for the caller's '{' check.
        if (current().precededByWs) {
            reportParseError(current().span, "whitespace is not allowed inside a type path")
            return segments
        }
        advance() // the dot
        val segment = current()
        if (segment !is Token.Identifier) {
            reportParseError(segment.span, "expected a path segment after '.'")
            return null
        }
        if (segment.precededByWs) {
            reportParseError(segment.span, "whitespace is not allowed inside a type path")
            return null
        }
        advance() // the segment
        segments.add(CstIdentifierSegment(segment.name, segment.span))
    }
    return segments
}

/**
 * Parses a construction: a dotted type path followed by a `{ … }` member block. Returns `null` when the path,
 * the opening `{` or the block cannot be read.
 */
internal fun ParserContext.parseConstruction(kdoc: String?): CstConstruction? {
    val startSpan = current().span
    val path = parsePath() ?: return null
    // Lets '{' follow on a later line, with any KDoc in between skipped.
    skipKDocAndNewlines()
    // Taken before expectPunct consumes the brace, so the body's span points at '{'.
    val braceSpan = current().span
    if (!expectPunct(Token.Punctuation.Kind.LBRACE, "'{' after the type name")) return null
    val body = parseObjectLiteral(braceSpan) ?: return null
    // The construction's span starts at the first path segment.
    return CstConstruction(path = path, body = body, kdoc = kdoc, span = startSpan)
}

/**
 * Parses a value: a literal, a nested construction, or a list literal. Reports a diagnostic and returns `null`
 * on anything else.
 */
internal fun ParserContext.parseValue(): CstValue? {
    skipKDocAndNewlines() // a newline may follow '='
    val token = current()
    return when {
        token is Token.BooleanLiteral || token is Token.NullLiteral || token is Token.IntLiteral ||
            token is Token.FloatLiteral || token is Token.DoubleLiteral || token is Token.CharLiteral ||
            token is Token.StringLiteral -> {
            advance()
            CstLiteralValue(token)
        }
        token is Token.Punctuation && token.kind == Token.Punctuation.Kind.LBRACKET -> parseListLiteral()
        // A nested construction as a value never carries KDoc.
        token is Token.Identifier -> parseConstruction(null)
        else -> {
            reportParseError(token.span, "expected a value")
            null
        }
    }
}

/** Parses a list literal `[ … ]`. Uses the same relaxed comma/newline separator as members. */
internal fun ParserContext.parseListLiteral(): CstValue? {
    val startSpan = current().span
    advance() // '['
    skipNewlines()
    val elements = mutableListOf<CstValue>()
    while (!atListEnd()) {
        skipKDocAndNewlines()
        if (atListEnd()) break
        // parseValue skips leading KDoc and newlines itself.
        val element = parseValue()
        if (element == null) {
            // Recover to the next separator or the list end.
            while (!atSeparatorBoundary()) advance()
        } else {
            elements.add(element)
        }
        // KDoc seen between elements is dropped; list elements carry none.
        val separated = consumeSeparator { }
        if (!separated && !atListEnd()) {
            reportParseError(current().span, "expected ',' or newline between list elements")
            // Skipping one token guarantees progress, so the loop cannot spin on the same token.
            advance()
        }
    }
    // If the loop stopped at EOF, this fails and the whole list, with its elements, is lost.
    if (!expectPunct(Token.Punctuation.Kind.RBRACKET, "']'")) return null
    return CstListLiteral(elements, startSpan)
}

private fun ParserContext.atListEnd(): Boolean =
    currentIsPunct(Token.Punctuation.Kind.RBRACKET) || currentIsEof()

/** True when the current token ends a list element region (a separator, the list end, or EOF). */
private fun ParserContext.atSeparatorBoundary(): Boolean =
    atListEnd() || currentIsNl() || currentIsPunct(Token.Punctuation.Kind.COMMA)
