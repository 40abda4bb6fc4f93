@file:JvmName("SeparatorsKt")

package kon.parser

import kon.lexer.Token

/**
 * Consumes a non-empty run of pure separator tokens — commas and newlines — and, when [onKDoc] is
 * non-null, skips any [Token.KDoc] tokens interleaved in the run, handing each one's text to
 * [onKDoc] as it is skipped.
 *
 * `KDoc` tokens are transparent "comments" inside the separator run: where [onKDoc] is `null` they
 * end the run. Consecutive commas (`a,, b`) are redundant formatting; the run collapses to one
 * separator, but each comma run reports one stylistic warning.
 *
 * If no separator token is at the cursor, it returns `false` and leaves the cursor untouched.
 * Otherwise it returns `true`. It never crosses a token that isn't a separator or a skipped `KDoc`,
 * so it is safe even on malformed input.
 */
fun ParserContext.consumeSeparator(onKDoc: ((String?) -> Unit)? = null): Boolean {
    var consumedAny = false
    var previousWasComma = false
    var warnedThisRun = false
    while (
        currentIsPunct(Token.Punctuation.Kind.COMMA) ||
        currentIsNl() ||
        (onKDoc != null && current() is Token.KDoc)
    ) {
        // While the caller wants KDoc text, hand over any documentation token and keep scanning;
        // it does not break a separator run. Without `onKDoc` a KDoc token is never in the run.
        if (current() is Token.KDoc) {
            // skipKDoc() consumes at least one block here, so the text passed on is non-null. This
            // branch leaves consumedAny unchanged.
            onKDoc?.invoke(skipKDoc())
            continue
        }
        val isComma = currentIsPunct(Token.Punctuation.Kind.COMMA)
        val token = advance()
        consumedAny = true
        // Only the second comma of a comma run warns. For example, ",,," gives one warning and
        // ",,\n,," gives two, because the newline starts a new run.
        if (isComma && previousWasComma && !warnedThisRun) {
            reportStyleWarning(
                token.span,
                "Style: consecutive commas form a single separator",
            )
            warnedThisRun = true
        }
        if (!isComma) warnedThisRun = false
        previousWasComma = isComma
    }
    return consumedAny
}
