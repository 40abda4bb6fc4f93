package kon.json

/** A JSON string, its [value] with the escapes decoded. */
class JsonString(val value: String) : JsonValue
