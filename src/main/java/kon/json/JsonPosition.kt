package kon.json

/**
 * A 1-based line and column in the JSON source.
 */
data class JsonPosition(val line: Int, val column: Int)
