package kon.json

/**
 * A node of a parsed JSON tree, consumed by JsonToKonReader.
 */
internal sealed interface JsonValue
