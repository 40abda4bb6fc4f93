package kon.write

import kon.lexer.exactBinaryDecimal
import kon.lexer.parseDoubleLiteral
import kon.lexer.parseFloatLiteral
import kotlin.math.abs

/**
 * Whether the host's `Float.toString()` already yields the canonical form, probed with
 * a known value.
 */
private val hostFloatFormatting: Boolean = Float.fromBits(260_046_848).toString() == "1.2621775E-29"

/** Whether the host's `Double.toString()` already yields the canonical form. */
private val hostDoubleFormatting: Boolean =
    Double.fromBits(27_021_597_764_222_976).toString() == "7.120236347223045E-307"

/**
 * Renders a [Double] holding a [Float]-precision value ([single] = true) or any
 * other double, in KON's canonical form:
 *  * `NaN`, `Infinity`, `-Infinity`;
 *  * zero keeps its sign: `0.0`, `-0.0`;
 *  * otherwise the shortest digit string that parses back (through the lexer's
 *    own parsers) to the very same value, printed as plain digits, or in the
 *    scientific shape `d.dddEx` below 1e-3 or at/above 1e7;
 *  * integer-valued results keep one fractional digit (`1.0`, `100.0`);
 *  * exponents carry no plus sign and no padding (`E7`, `E-7`).
 *
 * When the host formatter already produces this form, `Float.toString()` /
 * `Double.toString()` are used directly instead of the search.
 */
internal fun floatingText(value: Double, single: Boolean): String {
    if (value.isNaN()) return "NaN"
    if (value == Double.POSITIVE_INFINITY) return "Infinity"
    if (value == Double.NEGATIVE_INFINITY) return "-Infinity"
    // 0.0 == -0.0 is true, so the sign bit is read from the raw bits.
    if (value == 0.0) return if (value.toBits() < 0) "-0.0" else "0.0"
    // The probe flags are computed once, when the file is loaded.
    if (single && hostFloatFormatting) return value.toFloat().toString()
    if (!single && hostDoubleFormatting) return value.toString()
    val negative = value < 0
    val magnitude = abs(value)
    val (exact, scale) = exactBinaryDecimal(magnitude) // value = exact × 10^scale
    // For example, exact "15" with scale -1 is 1.5, giving order 2 - 1 - 1 = 0.
    val order = exact.length + scale - 1 // value = d.ddd × 10^order
    val scientific = magnitude >= 1e7 || magnitude < 1e-3
    val startPrecision = if (scientific) 2 else 1
    // 9 significant digits always round-trip a Float and 17 a Double.
    val maxPrecision = if (single) 9 else 17
    for (precision in startPrecision..maxPrecision) {
        // round the exact decimal to `precision` significant digits (half-even)
        val head = exact.take(precision).padEnd(precision, '0').toLong()
        val tail = exact.drop(precision)
        val roundUp = when {
            tail.isEmpty() -> false
            tail[0] > '5' -> true
            tail[0] < '5' -> false
            // A tail of 5 followed by any non-zero digit is above half, so it rounds up.
            tail.drop(1).any { it != '0' } -> true
            else -> head % 2L != 0L // exact tie: round to an even coefficient
        }
        val coefficient = if (roundUp) head + 1 else head
        // the rounded coefficient may miss the value by one unit, so its neighbours
        // are tried as well
        for (candidate in listOf(coefficient, coefficient - 1, coefficient + 1)) {
            // Zero was handled earlier, and a zero or negative coefficient cannot reproduce a
            // non-zero magnitude.
            if (candidate <= 0L) continue
            // For example, candidate 15 with order 0 at precision 2 gives "15e-1".
            val digits = (if (negative) "-" else "") + candidate + "e" + (order - precision + 1)
            val reparsed = if (single) parseFloatLiteral(digits).toDouble() else parseDoubleLiteral(digits)
            // Precision rises from the start value, so the first match is the shortest string that
            // round-trips.
            if (reparsed == value) return renderDecimal(candidate, order - precision + 1, negative, scientific)
        }
    }
    // This is reached only when no candidate up to the maximum precision reparses to the value.
    error("no round-tripping floating-point representation")
}

/**
 * Renders [coefficient] × 10^[scale] in canonical form: trailing zeroes stripped, then
 * either the E-shape ([scientific]) or plain notation with at least one fraction digit.
 */
private fun renderDecimal(coefficient: Long, scale: Int, negative: Boolean, scientific: Boolean): String {
    val digitsRaw = coefficient.toString()
    // The order is taken before trimming. For example, coefficient 1200 with scale 4 gives order
    // 7, which is written as "1.2E7".
    val order = digitsRaw.length + scale - 1 // scientific exponent of the value
    val digits = digitsRaw.trimEnd('0') // trailing zeroes are never significant
    val sign = if (negative) "-" else ""
    if (scientific) {
        val fraction = digits.drop(1).ifEmpty { "0" }
        return "$sign${digits[0]}.${fraction}E$order"
    }
    // For example, 15 with scale -1 gives 1 and "1.5". 12 with scale -4 gives -2 and "0.0012". 1
    // with scale 2 gives 3 and "100.0".
    val exponent = digitsRaw.length + scale // position of the decimal point after the first digit
    return when {
        // below one: zeroes between the point and the digits
        exponent <= 0 -> "$sign" + "0." + "0".repeat(-exponent) + digits
        // integer values: padding zeroes and one fraction digit so the value stays a float
        exponent >= digits.length -> sign + digits + "0".repeat(exponent - digits.length) + ".0"
        // otherwise the point falls inside the digits
        else -> "$sign${digits.take(exponent)}.${digits.drop(exponent)}"
    }
}
