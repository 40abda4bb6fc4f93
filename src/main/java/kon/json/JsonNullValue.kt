package kon.json

/**
 * The null JSON value. No properties; a single instance serves every null.
 */
object JsonNullValue : JsonValue
