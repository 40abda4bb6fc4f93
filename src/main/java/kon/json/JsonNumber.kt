package kon.json

/**
 * A JSON number, kept TEXTUAL: the value is the exact token text, validated
 * against the JSON number grammar — never eagerly a Long or Double.
 *
 * @property text the exact number token text, e.g. "-12.50e+3".
 * @property span the position where the number token begins.
 */
class JsonNumber(val text: String, val span: JsonPosition) : JsonValue
