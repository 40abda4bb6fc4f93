@file:JvmName("ParserContextKt")

package kon.parser

import kon.lexer.Token

/** Consumes a run of documentation tokens and newlines, returning the latest KDoc text. */
fun ParserContext.skipKDocAndNewlines(): String? {
    var kdoc: String? = null
    // KDoc and newlines may come in any order. Only the last KDoc's text survives, and the result
    // is null when the run has no KDoc.
    while (current() is Token.KDoc || currentIsNl()) {
        val token = advance()
        if (token is Token.KDoc) {
            kdoc = token.text
        }
    }
    return kdoc
}

/** Consumes stacked KDoc blocks separated only by newlines, returning the final KDoc text. */
fun ParserContext.collectKDoc(): String? {
    var kdoc: String? = null
    while (current() is Token.KDoc) {
        kdoc = (advance() as Token.KDoc).text
        // Newlines after each block are consumed. A newline before the first KDoc ends the loop at
        // once and returns null.
        skipNewlines()
    }
    return kdoc
}

/** Consumes stacked KDoc blocks without newline skipping, returning the final KDoc text. */
fun ParserContext.skipKDoc(): String? {
    var kdoc: String? = null
    while (current() is Token.KDoc) {
        // A Nl between two blocks ends this loop.
        kdoc = (advance() as Token.KDoc).text
    }
    return kdoc
}
