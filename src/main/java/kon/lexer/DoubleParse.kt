package kon.lexer

// Converts a float literal's cleaned text to a Double
internal fun parseDoubleLiteral(text: String): Double = text.toDouble()
