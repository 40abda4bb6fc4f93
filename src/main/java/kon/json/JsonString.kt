package kon.json

/** val value: a JSON string with its escapes decoded. */
class JsonString(val value: String) : JsonValue
