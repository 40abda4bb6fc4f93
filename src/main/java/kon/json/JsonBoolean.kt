package kon.json

/** A JSON boolean. */
class JsonBoolean(val value: Boolean) : JsonValue
