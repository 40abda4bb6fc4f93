@file:JvmName("JsonParserKt")

package kon.json

/** Parses a JSON document into a [JsonValue] tree. */
fun parseJson(source: String): JsonParseResult = JsonParser(source).parse()
