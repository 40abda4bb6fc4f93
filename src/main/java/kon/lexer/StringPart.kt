/*
 * Pieces of a string literal: runs of text and template segments.
 */
package kon.lexer

sealed interface StringPart {
    data class Text(val text: String) : StringPart
    data class Template(val segments: List<String>) : StringPart
}
