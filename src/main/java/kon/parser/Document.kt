package kon.parser

import kon.lexer.Token
import kon.tree.CstConstruction
import kon.tree.CstFile

/**
 * Parses a token stream into a [ParseResult] holding the syntax tree and diagnostics.
 */
public fun parseTokens(tokens: List<Token>): ParseResult {
    val context = ParserContext(tokens)
    val file = context.parseKonFile()
    // A copied list, so later reports to the context do not change the result.
    return ParseResult(file, context.diagnostics.toList())
}

/** File := separator* (root (separator+ root)* separator?)? EOF. A root is a type path followed by `{ }`. */
private fun ParserContext.parseKonFile(): CstFile {
    skipNewlines()   // leading newlines are ignored
    val roots = mutableListOf<CstConstruction>()
    var pendingKdoc: String? = null
    while (!isAtEnd()) {
        // An earlier KDoc is kept when collecting yields nothing.
        if (current() is Token.KDoc) pendingKdoc = collectKDoc() ?: pendingKdoc
        if (isAtEnd()) break
        if (!currentIsIdentifier()) {
            reportParseError(current().span, "expected a root construction")
            syncToNextLine()
            // KDoc before a rejected line is dropped so it cannot document a later root.
            pendingKdoc = null
            consumeSeparator()
            continue
        }
        val root = parseConstruction(pendingKdoc)
        // Cleared before the null check so a failed root's KDoc is not reused.
        pendingKdoc = null
        if (root == null) {
            syncToNextLine()
            consumeSeparator()
            continue
        }
        roots.add(root)
        // A KDoc recorded while skipping trivia after this root documents the next root.
        var kdocBehind: String? = null
        val separated = consumeSeparator { kdocBehind = it ?: kdocBehind }
        // KDoc is carried forward only when a separator was actually consumed.
        pendingKdoc = if (separated) kdocBehind else null
        // Roots must be separated by a comma or a newline.
        if (!separated && !isAtEnd()) {
            reportParseError(current().span, "expected ',' or newline between roots")
            syncToNextLine()
            consumeSeparator()
        }
    }
    return CstFile(roots)
}

/** Error recovery: skips tokens up to and including the next NEWLINE, or stops before EOF. */
private fun ParserContext.syncToNextLine() {
    while (true) {
        if (currentIsNl() || currentIsEof()) break
        advance()
    }
    // The newline is consumed, but EOF never is.
    if (currentIsNl()) advance()
}
