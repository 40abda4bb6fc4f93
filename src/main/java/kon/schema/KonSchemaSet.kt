package kon.schema

import kon.KonParseResult
import kon.diagnostics.KonDiagnostic
import kon.model.KonDocument
import kon.validate.ValidatedDocument
import kon.validate.validateDocument

/**
 * An assembled pool of named schemas in which type references resolve.
 */
class KonSchemaSet internal constructor(internal val index: SchemaTypeIndex) {
    /**
     * The count includes nested types, but only winning declarations.
     */
    val typeCount: Int get() = index.entries.size

    /** True when [fqn] resolves to a declared type. */
    fun containsType(fqn: String): Boolean = index.typeByFqn(fqn) != null

    /** Validates [document] against this set and returns its diagnostics. */
    fun validate(document: KonDocument, sourceName: String = "document.kon"): List<KonDiagnostic> =
        validated(document, sourceName).diagnostics

    /**
     * Validates [document] against this set, returning the diagnostics together with the validated
     * document.
     */
    fun validateDocument(document: KonDocument, sourceName: String = "document.kon"): KonParseResult {
        val result = validated(document, sourceName)
        return KonParseResult(result.diagnostics, result.document)
    }

    /**
     * This delegates to the top-level validateDocument using this set's index.
     */
    internal fun validated(document: KonDocument, sourceName: String = "document.kon"): ValidatedDocument =
        validateDocument(index, document, sourceName)

    companion object {
        /** Assembles one schema set from parsed schema documents. */
        fun load(sourceName: String = "schema.kon", vararg schemas: KonDocument): KonSchemaSet =
            loadSchemaSet(sourceName, schemas.toList())
    }
}
