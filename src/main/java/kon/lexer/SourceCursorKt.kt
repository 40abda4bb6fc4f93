/*
 * UTF-16 surrogate range tests used for scalar-aware cursor stepping.
 */
@file:JvmName("SourceCursorKt")

package kon.lexer

internal fun isHighSurrogate(character: Char): Boolean = character in '\uD800'..'\uDBFF'

internal fun isLowSurrogate(character: Char): Boolean = character in '\uDC00'..'\uDFFF'
