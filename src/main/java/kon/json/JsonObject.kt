package kon.json

/** A JSON object; [entries] are its members in document order. */
class JsonObject(val entries: List<JsonMember>) : JsonValue
