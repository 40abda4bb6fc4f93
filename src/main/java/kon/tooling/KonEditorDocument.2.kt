package kon.tooling

import kon.diagnostics.KonSpan
import kon.lexer.Token
import kon.lexer.Token.Eof
import kon.lexer.Token.Punctuation
import kon.parser.parseTokens
import kon.tree.CstFile

/**
 * Builds a CST for editor state, including documents that are only
 * structurally valid at a cursor.
 *
 * Braces and brackets still open at the end of the tokens are closed, in
 * reverse order, before the tokens are parsed.
 */
internal fun editorTree(tokens: List<Token>): CstFile {
    // Expected closers for brackets still open, innermost last.
    val closers = ArrayDeque<Punctuation.Kind>()
    for (token in tokens) {
        when (val kind = (token as? Punctuation)?.kind) {
            Punctuation.Kind.LBRACE -> closers.addLast(Punctuation.Kind.RBRACE)
            Punctuation.Kind.LBRACKET -> closers.addLast(Punctuation.Kind.RBRACKET)
            // A closer pops only when it matches the innermost open bracket, so a stray or
            // mismatched closer leaves the stack unchanged.
            Punctuation.Kind.RBRACE, Punctuation.Kind.RBRACKET ->
                if (closers.lastOrNull() == kind) closers.removeLast()
            else -> Unit
        }
    }

    // Reversed so the innermost bracket closes first, e.g. `{ [` gets `] }`.
    val closing = closers.asReversed().map { punctuation(it) }
    // Every added token, including the end marker, is non-trivia and carries EDITOR_SPAN.
    return parseTokens(tokens + closing + Eof(EDITOR_SPAN, isTrivia = false)).file
}

/** Whether two adjacent name regions, one of them a dot, form a single path. */
internal fun joinsPath(left: Region, right: Region): Boolean =
    left.end == right.start && left.isNamePart && right.isNamePart && (left.isDot || right.isDot)

/** Punctuation kinds that bound the text a completion works on. */
internal val completionBoundaries: Set<Punctuation.Kind> = setOf(
    Punctuation.Kind.LBRACE,
    Punctuation.Kind.LBRACKET,
    Punctuation.Kind.EQUALS,
    Punctuation.Kind.COMMA,
)

private val EDITOR_SPAN = KonSpan(source = "", line = 0, column = 0)

private fun punctuation(kind: Punctuation.Kind) =
    Punctuation(kind, EDITOR_SPAN, isTrivia = false)
