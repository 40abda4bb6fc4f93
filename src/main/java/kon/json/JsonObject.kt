package kon.json

/** val entries: an object's members in document order. */
class JsonObject(val entries: List<JsonMember>) : JsonValue
