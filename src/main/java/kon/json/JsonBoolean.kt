package kon.json

/** val value: a JSON boolean. */
class JsonBoolean(val value: Boolean) : JsonValue
