/*
 * Converts decimal float literal text to the nearest Float, correcting the case where parsing to
 * Double and then narrowing rounds twice. parseFloatLiteral brackets the Double between two
 * binary32 neighbours. Only when the Double lies exactly on their midpoint does it compare the
 * decimal text with that midpoint's exact decimal expansion, which exactBinaryDecimal builds
 * through repeated multiplyDecimal steps.
 */
package kon.lexer

import kotlin.math.abs

/** True when the platform's Float parse already rounds a decimal literal directly to binary32. */
private val hasDirectFloatParsing = "1.0000000596046447753906251".toFloat().toBits() == 1_065_353_217

/**
 * Rounds a decimal literal to Float correctly. Without direct Float parsing,
 * a Double parse followed by narrowing can double-round tie cases, so exact
 * midpoints are resolved against the decimal text.
 */
internal fun parseFloatLiteral(text: String): Float {
    // With direct parsing available, the platform result is returned and no tie check runs.
    if (hasDirectFloatParsing) return text.toFloat()

    val parsed = parseDoubleLiteral(text)
    val direct = parsed.toFloat()
    val targetMagnitude = abs(parsed)
    val bits = abs(direct).toBits()
    val magnitude = abs(direct).toDouble()
    // An infinite or NaN Double, or one the Float represents exactly, needs no correction.
    if (!targetMagnitude.isFinite() || targetMagnitude == magnitude) return direct
    // Neighbouring binary32 values that bracket the Double approximation.
    val lowerBits: Int
    val upperBits: Int
    // Narrowing overflowed, so the neighbours are the largest finite Float and infinity.
    if (magnitude.isInfinite()) {
        lowerBits = Float.MAX_VALUE.toBits()
        upperBits = Float.POSITIVE_INFINITY.toBits()
    } else if (targetMagnitude > magnitude) {
        lowerBits = bits
        upperBits = bits + 1
    } else {
        lowerBits = bits - 1
        upperBits = bits
    }
    val lower = Float.fromBits(lowerBits).toDouble()
    val upper = Float.fromBits(upperBits).toDouble()
    // Averaging with infinity would give infinity, so a fixed midpoint is used in that case.
    val midpoint = if (upper.isInfinite()) {
        3.4028235677973366E38
    } else {
        (lower + upper) / 2.0
    }
    // Double rounding can only mislead when the Double sits exactly on the midpoint; otherwise
    // narrowing already chose the nearest Float.
    if (targetMagnitude != midpoint) return direct
    val exact = compareDecimalToBinary(text.removePrefix("-"), midpoint)
    // Zero means the literal itself is an exact tie, so narrowing's ties-to-even result stands.
    if (exact == 0) return direct
    val rounded = Float.fromBits(if (exact < 0) lowerBits else upperBits)
    return if (text.startsWith('-')) -rounded else rounded
}

/**
 * Returns the sign of text minus value for unsigned text. It compares orders of magnitude first,
 * then digits left to right, with zeros padding the shorter string.
 */
private fun compareDecimalToBinary(text: String, value: Double): Int {
    val parts = text.lowercase().split('e')
    val exponentText = parts.getOrNull(1) ?: "0"
    // An exponent too large for Long is clamped to half the Long range, so subtracting the
    // fraction digit count cannot overflow.
    val exponent = exponentText.toLongOrNull() ?: if (exponentText.startsWith('-')) {
        Long.MIN_VALUE / 2
    } else {
        Long.MAX_VALUE / 2
    }
    val dot = parts[0].indexOf('.')
    val fractionDigits = if (dot < 0) 0 else parts[0].length - dot - 1
    val digits = parts[0].replace(".", "").trimStart('0').ifEmpty { "0" }
    val decimalExponent = exponent - fractionDigits
    val (binaryDigits, binaryExponent) = exactBinaryDecimal(value)

    val decimalOrder = digits.length.toLong() + decimalExponent
    val binaryOrder = binaryDigits.length.toLong() + binaryExponent.toLong()
    if (decimalOrder != binaryOrder) return decimalOrder.compareTo(binaryOrder)

    val width = maxOf(digits.length, binaryDigits.length)
    for (index in 0 until width) {
        val left = digits.getOrElse(index) { '0' }
        val right = binaryDigits.getOrElse(index) { '0' }
        if (left != right) return left.compareTo(right)
    }
    return 0
}

/**
 * Because 2^-n equals 5^n × 10^-n, each halving becomes a multiply by 5 and one less power of ten;
 * for example, 3 × 2^-2 becomes "75" with exponent -2.
 */
internal fun exactBinaryDecimal(value: Double): Pair<String, Int> {
    val bits = value.toBits()
    val exponentBits = ((bits ushr 52) and 0x7ff).toInt()
    var mantissa = bits and 0xfffffffffffffL
    var exponent: Int
    if (exponentBits == 0) {
        exponent = -1022
    } else {
        exponent = exponentBits - 1023
        mantissa = mantissa or 0x10000000000000L
    }
    exponent -= 52

    var digits = mantissa.toString()
    var decimalExponent = 0
    repeat(abs(exponent)) {
        digits = multiplyDecimal(digits, if (exponent < 0) 5 else 2)
        if (exponent < 0) decimalExponent -= 1
    }
    return digits to decimalExponent
}

private fun multiplyDecimal(digits: String, factor: Int): String {
    var carry = 0
    val result = StringBuilder(digits.length + 1)
    for (ch in digits.reversed()) {
        val product = (ch - '0') * factor + carry
        result.append('0' + product % 10)
        carry = product / 10
    }
    if (carry != 0) result.append('0' + carry)
    return result.reverse().toString()
}
