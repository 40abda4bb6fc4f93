package kon.tooling

import kon.KonParseException
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.Severity
import kon.model.KonDocument
import kon.schema.MetaSchema
import kon.schema.loadSchemaSet

/**
 * Schema-aware glue: detecting schema files by name and validating them
 * against the meta-schema.
 */
public object KonSchemaFiles {
    /** The conventional per-directory schema file. */
    public const val DIRECTORY_DEFAULT: String = "schema.kon"

    /** Returns whether a file is a schema definition by name convention. */
    public fun isDefinition(fileName: String): Boolean =
        fileName == DIRECTORY_DEFAULT || fileName.endsWith(".schema.kon")

    /**
     * Diagnoses a schema document against the meta-schema. When that reports
     * no errors, the document is also loaded as a schema set and any load
     * failures are added to the diagnostics.
     */
    public fun validate(document: KonDocument, sourceName: String): List<KonDiagnostic> {
        val diagnostics = MetaSchema.set.validate(document, sourceName)

        // The document is loaded as a schema set only when the meta-schema finds no errors.
        if (diagnostics.any { it.severity == Severity.ERROR }) {
            return diagnostics
        }

        return try {
            // The third argument is false only for a file named exactly schema.kon.
            loadSchemaSet(
                sourceName,
                listOf(document),
                sourceName != DIRECTORY_DEFAULT,
            )
            // The loaded set is not kept, and only its failures matter here.
            diagnostics
        } catch (failure: KonParseException) {
            // Load failures follow the meta-schema diagnostics, which can still hold non-error
            // entries.
            diagnostics + failure.diagnostics
        }
    }
}
