package kon.parser

import kon.diagnostics.KonSpan
import kon.lexer.Token
import kon.tree.CstBlockMember
import kon.tree.CstMember
import kon.tree.CstObjectLiteral
import kon.tree.CstProperty
import kon.tree.CstValue

/** Parses the members of a construction's `{ … }` block; the block's opening `{` was already consumed. */
internal fun ParserContext.parseObjectLiteral(braceSpan: KonSpan): CstObjectLiteral? {
    skipNewlines()   // the first member can follow newlines after '{'
    val members = mutableListOf<CstMember>()
    var pendingKdoc: String? = null
    while (true) {
        // Checked before collecting KDoc, so an empty block exits at once.
        if (atObjectEnd()) break
        if (current() is Token.KDoc) pendingKdoc = collectKDoc() ?: pendingKdoc
        val member = parseMember(pendingKdoc)
        pendingKdoc = null
        // A null at '}' (such as after a trailing KDoc) reports nothing; the sync stops there and
        // the next end check exits.
        if (member == null) {
            syncToMemberBoundary()
            continue
        }
        members.add(member)
        // A KDoc recorded while skipping trivia after this member documents the next member.
        var kdocBehind: String? = null
        val separated = consumeSeparator { kdocBehind = it ?: kdocBehind }
        pendingKdoc = if (separated) kdocBehind else null
        // A missing separator (no comma or newline) is an error; recover at the next member boundary.
        if (!separated && !atObjectEnd()) {
            reportParseError(current().span, "expected ',' or newline between members")
            syncToMemberBoundary()
        }
    }
    // If the loop stopped at EOF, this fails and the members read so far are discarded.
    if (!expectPunct(Token.Punctuation.Kind.RBRACE, "'}'")) return null
    return CstObjectLiteral(members, braceSpan)
}

/**
 * Parses one member: a `name = value` property or a `name { … }` block member. A KDoc before the name is
 * passed in by [parseObjectLiteral] or collected here and documents the member; KDoc between the name and
 * the body is skipped.
 */
internal fun ParserContext.parseMember(pendingKdoc: String? = null): CstMember? {
    var kdoc = pendingKdoc
    // KDoc directly before the name replaces the passed-in value.
    if (current() is Token.KDoc) kdoc = collectKDoc()
    val name = current() as? Token.Identifier
    if (name == null) {
        // At '}' or EOF no error is reported; the caller treats this as the block end.
        if (!atObjectEnd()) reportParseError(current().span, "expected a member name")
        return null
    }
    val nameSpan = name.span
    advance()   // the member name
    // KDoc between the member name and the body is skipped.
    while (current() is Token.KDoc) advance()
    return when {
        currentIsPunct(Token.Punctuation.Kind.EQUALS) -> {
            advance()
            skipNewlines()   // a newline may follow '='
            // On failure the caller resyncs at the next member boundary.
            val value = parseValue() ?: return null
            CstProperty(name.name, nameSpan, value, kdoc, name.span)
        }
        // A block member: the '{' may follow on the same line or after newlines.
        currentIsNl() || currentIsPunct(Token.Punctuation.Kind.LBRACE) -> {
            skipNewlines()
            skipKDocAndNewlines()
            // A newline after the name is allowed only before '{'; `name` then `= value` on the
            // next line is rejected.
            if (currentIsPunct(Token.Punctuation.Kind.EQUALS)) {
                reportParseError(current().span, "a newline is not allowed between a member name and '='")
                return null
            }
            val braceSpan = current().span
            // The span is taken above, before this consumes the brace.
            if (!expectPunct(Token.Punctuation.Kind.LBRACE, "'{'")) return null
            val body = parseObjectLiteral(braceSpan) ?: return null
            CstBlockMember(name.name, nameSpan, body, kdoc, name.span)
        }
        else -> {
            reportParseError(current().span, "expected '=' or '{' after the member name")
            null
        }
    }
}

/** True when the current token ends the member region (the closing `}` or EOF). */
private fun ParserContext.atObjectEnd(): Boolean =
    currentIsPunct(Token.Punctuation.Kind.RBRACE) || currentIsEof()

/**
 * Error recovery inside an object: skips tokens up to and including the next newline, or stops before the
 * closing `}` or EOF, so parsing can continue at the next member.
 */
private fun ParserContext.syncToMemberBoundary() {
    while (true) {
        if (currentIsNl() || currentIsPunct(Token.Punctuation.Kind.RBRACE) || currentIsEof()) break
        advance()
    }
    // Consumes the newline but leaves '}' for the caller's end check.
    if (currentIsNl()) advance()
}
