package kon.lexer

/** Result of scanning a float run. */
internal class FloatScanResult(
    /** The scanned literal text. */
    val text: String,
    /** Whether the scanned literal is a float. */
    val isFloat: Boolean,
)
