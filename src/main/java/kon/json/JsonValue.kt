package kon.json

/**
 * A node of a parsed JSON tree, consumed by JsonToKonReader.
 */
sealed interface JsonValue
