/*
 * Holds parsed root values and schema references; document equivalence compares roots only,
 * ignoring references.
 */
package kon.model

import kon.schema.KonSchemaReference

class KonDocument(
    val roots: List<KonValue>,
    val schemaReferences: List<KonSchemaReference> = emptyList()
)
