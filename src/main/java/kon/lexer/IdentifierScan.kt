package kon.lexer

/** True for an identifier start scalar: `_` or a Unicode letter. */
internal fun isIdentifierStartScalar(cp: Int): Boolean {
    // A Char holds only BMP code points, so code points above that go to the astral check.
    return cp == 0x5F ||
        (cp in 0..0xFFFF && Character.isLetter(cp.toChar())) ||
        (cp >= 0x10000 && isAstralLetter(cp))
}

/**
 * True for an identifier continuation scalar: an identifier start scalar
 * or a Unicode decimal digit.
 */
internal fun isIdentifierPartScalar(cp: Int): Boolean {
    return isIdentifierStartScalar(cp) ||
        (cp in 0..0xFFFF && Character.isDigit(cp.toChar())) ||
        (cp >= 0x10000 && isAstralDecimalDigit(cp))
}

/** True for a Unicode letter above the BMP. */
internal fun isAstralLetter(cp: Int): Boolean = Character.isLetter(cp)

/** True for a Unicode decimal digit above the BMP. */
internal fun isAstralDecimalDigit(cp: Int): Boolean = Character.isDigit(cp)

/**
 * Munches an identifier token via [SourceCursor.currentScalar] —
 * scalar-granular, so BMP and astral alike.
 */
internal fun munchIdentifier(cursor: SourceCursor): StringBuilder {
    val sb = StringBuilder()
    while (!cursor.atEnd) {
        val scalar = cursor.currentScalar
        // A two-Char scalar is a surrogate pair, e.g. D83D DE00 combines to 0x1F600.
        val cp = if (scalar.length == 2) {
            0x10000 + (scalar[0].code - 0xD800) * 0x400 + (scalar[1].code - 0xDC00)
        } else {
            scalar[0].code
        }
        // Every scalar, the first included, is tested with the part predicate.
        if (!isIdentifierPartScalar(cp)) break
        sb.append(scalar)
        cursor.advanceScalar()
    }
    return sb
}
