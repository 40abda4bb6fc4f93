package kon.lexer

/** Result of scanning an integer run. */
internal class IntScanResult(
    /** The scanned value, widened to Long for uniform handling. */
    val value: Long,
    /** Whether the literal is typed as Long. */
    val isLong: Boolean,
    /** Whether the literal carried no `L` suffix. */
    val unsuffixed: Boolean,
)
