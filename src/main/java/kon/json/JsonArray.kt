package kon.json

/** val elements: a JSON array. */
class JsonArray(val elements: List<JsonValue>) : JsonValue
