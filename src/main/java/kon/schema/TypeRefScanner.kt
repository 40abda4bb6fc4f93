/*
 * Holds the text and a mutable index that the TypeRef parsing functions advance directly.
 * currentScalar returns a valid surrogate pair as two chars and anything else as one.
 */
package kon.schema

/** A cursor walking a type expression. */
internal class TypeRefScanner(public val text: String) {
    public var index: Int = 0

    public val atEnd: Boolean get() = this.index >= this.text.length
    public val current: Char get() = this.text[this.index]
    public val currentScalar: String get() {
        val first = this.text[this.index]
        val second = if (this.index + 1 < this.text.length) this.text[this.index + 1] else null
        return if (second != null && first.code in 0xD800..0xDBFF && second.code in 0xDC00..0xDFFF) "$first$second" else "$first"
    }
}
