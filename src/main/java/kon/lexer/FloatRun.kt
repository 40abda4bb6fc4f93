package kon.lexer

/** A captured numeric run that is scanned as a float. */
internal class FloatRun(
    /** The run's source text. */
    val text: String,
    /** True when the run carries a fractional part or an exponent. */
    val sawDotOrExponent: Boolean,
)
