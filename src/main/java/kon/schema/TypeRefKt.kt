/*
 * Parses type expressions such as `pkg.Foo?` or `list<String>` into TypeRef values by recursive
 * descent over a TypeRefScanner. scanNullableRef reads a base and an optional `?`. scanTypeRefBase
 * reads a dotted name or hands `list<` to scanListType, which recurses for the element.
 */
@file:JvmName("TypeRefKt")

package kon.schema

import kon.lexer.isIdentifierPartScalar
import kon.lexer.isIdentifierStartScalar

/** Parses a developer type expression (`String`, `pkg.Foo?`, `list<pkg.Bar>`). Null when the text is not such an expression. */
public fun parseTypeRef(text: String): TypeRef? {
    val scanner = TypeRefScanner(text)
    val reference = scanner.scanNullableRef() ?: return null
    // Any trailing text rejects the whole expression, so `Foo??` or `Foo bar` gives null.
    return if (scanner.atEnd) reference else null
}

private fun TypeRefScanner.munchIdentifier(): String? {
    if (this.atEnd || !isIdentifierStartScalar(this.currentScalar.codePoint())) return null
    val identifier = StringBuilder()
    while (!this.atEnd && isIdentifierPartScalar(this.currentScalar.codePoint())) {
        identifier.append(this.currentScalar)
        // Steps by the scalar's length, which is one or two chars.
        this.index += this.currentScalar.length
    }
    return identifier.toString()
}

// Decodes a one- or two-unit scalar (a surrogate pair) into its code point.
private fun String.codePoint(): Int = if (length == 2) 0x10000 + (this[0].code - 0xD800) * 0x400 + (this[1].code - 0xDC00) else this[0].code

private fun TypeRefScanner.scanTypeRefBase(): TypeRef? {
    val firstName = this.munchIdentifier() ?: return null
    // `list` in any case, followed directly by `<`, starts a list. `list <` falls through and is
    // rejected below.
    if (firstName.equals("list", ignoreCase = true) && !this.atEnd && this.current == '<') return this.scanListType()
    val name = StringBuilder(firstName)
    while (!this.atEnd && this.current == '.') {
        this.index += 1
        name.append('.').append(this.munchIdentifier() ?: return null)
    }
    val reference = name.toString()
    // A bare `list` is not a type name, though `pkg.list` is.
    if ('.' !in reference && reference.equals("list", ignoreCase = true)) return null
    return Named(reference)
}

private fun TypeRefScanner.scanListType(): TypeRef? {
    this.index += 1 // <
    // The element may itself be nullable or a list: `list<list<pkg.Foo?>>` becomes
    // ListOf(ListOf(Nullable(Named))).
    val element = this.scanNullableRef() ?: return null
    if (this.atEnd || this.current != '>') return null
    this.index += 1 // >
    return ListOf(element)
}

private fun TypeRefScanner.scanNullableRef(): TypeRef? {
    val base = this.scanTypeRefBase() ?: return null
    if (!this.atEnd && this.current == '?') {
        this.index += 1
        return Nullable(base)
    }
    return base
}
