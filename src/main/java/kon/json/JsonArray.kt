package kon.json

/** A JSON array and its [elements]. */
class JsonArray(val elements: List<JsonValue>) : JsonValue
