package kon.json

/**
 * A key/value pair plus the source position OF ITS KEY.
 */
class JsonMember(val key: String, val value: JsonValue, val keySpan: JsonPosition)
