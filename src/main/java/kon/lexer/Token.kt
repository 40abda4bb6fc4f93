/*
 * Defines the closed set of token kinds a lexer can produce, each as an immutable data class.
 * Every kind carries a source span and a precededByWs flag, and literal kinds add their decoded
 * value.
 */
package kon.lexer

import kon.diagnostics.KonSpan

/**
 * Because the interface is sealed, a `when` over Token can be exhaustive, so adding a kind makes
 * such uses fail to compile until it is handled.
 */
sealed interface Token {
  val span: KonSpan
  val precededByWs: Boolean

  data class Identifier(
    val name: String,
    val backticked: Boolean,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  data class Punctuation(
    val kind: Kind,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token {
    /**
     * All punctuation shares one class, so a new symbol needs only a new constant here, plus
     * handling in any exhaustive `when` over Kind.
     */
    enum class Kind { LBRACE, RBRACE, LBRACKET, RBRACKET, EQUALS, COMMA, DOT }
  }

  data class Nl(
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  data class Eof(
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  data class KDoc(
    val text: String,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  /**
   * The value is held as a Long whether or not isLong is set.
   */
  data class IntLiteral(
    val value: Long,
    val isLong: Boolean,
    /** True iff the source had no type suffix (bare digits like `42`). */
    val unsuffixed: Boolean,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  data class FloatLiteral(
    val value: Float,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  data class DoubleLiteral(
    val value: Double,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  /**
   * Storing an Int code point lets characters outside the Basic Multilingual Plane fit, which a
   * single Kotlin Char cannot hold.
   */
  data class CharLiteral(
    val codePoint: Int,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  data class StringLiteral(
    val parts: List<StringPart>,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  data class BooleanLiteral(
    val value: Boolean,
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token

  /**
   * Like Nl and Eof, this kind carries only its position data and no value.
   */
  data class NullLiteral(
    override val span: KonSpan,
    override val precededByWs: Boolean,
  ) : Token
}
