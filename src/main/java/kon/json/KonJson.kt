package kon.json

import kon.KonParseResult
import kon.model.KonDocument
import kon.schema.KonSchemaSet

/**
 * Facade of the JSON support.
 *
 * - to JSON: the KON-to-JSON direction (renderJson)
 * - from JSON: the schema-driven JSON-to-KON reverse mapping
 *   (convertJsonToKon)
 */
object KonJson {

    /** Serializes [document] into pretty-printed JSON. */
    fun toJson(document: KonDocument): String = renderJson(document)

    /**
     * Reconstructs a KON document from the JSON [json] source against
     * [schema]: [rootType] names the model type of the JSON root and
     * resolves within the schema set.
     */
    fun fromJson(
        json: String,
        schema: KonSchemaSet,
        rootType: String,
        sourceName: String = "document.kon",
    ): KonParseResult = convertJsonToKon(json, schema, rootType, sourceName)
}
