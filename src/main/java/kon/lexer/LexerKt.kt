/*
 * Holds the punctuation character set and a one-call lex entry point.
 */
@file:JvmName("LexerKt")

package kon.lexer

internal val PUNCTUATION = "{}[]=,.".toSet()

public fun lex(
    source: String,
    sourceName: String = "document.kon",
): LexResult = Lexer(source, sourceName).lex()
