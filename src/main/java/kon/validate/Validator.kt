/*
 * Validates each root of a document with one shared validator, and renders resolved types for
 * diagnostic messages.
 */
package kon.validate

import kon.model.KonDocument
import kon.schema.ResolvedBuiltin
import kon.schema.ResolvedListOf
import kon.schema.ResolvedNullable
import kon.schema.ResolvedSchemaType
import kon.schema.ResolvedType
import kon.schema.SchemaTypeIndex

fun validateDocument(
    schemaIndex: SchemaTypeIndex,
    document: KonDocument,
    sourceName: String
): ValidatedDocument {
    // A single validator serves every root, so diagnostics stay in root order. Schema references
    // pass through unchanged.
    val validator = InstanceValidator(schemaIndex, sourceName)
    val roots = document.roots.map { validator.validateRoot(it) }
    return ValidatedDocument(
        KonDocument(roots, document.schemaReferences),
        validator.diagnostics
    )
}

/**
 * Recursive, so a nullable list of schema type a.B renders as "List<a.B>?".
 */
internal fun renderType(target: ResolvedType): String = when (target) {
    is ResolvedBuiltin -> target.type.specName
    is ResolvedSchemaType -> target.entry.fqn
    is ResolvedListOf -> "List<${renderType(target.element)}>"
    is ResolvedNullable -> "${renderType(target.inner)}?"
}
