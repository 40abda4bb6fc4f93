package kon.schema

import kon.diagnostics.KonSpan

/** A type under construction during `buildSchemaSet`. */
class PendingType(
    val fqn: String,
    val simpleName: String,
    var kdoc: String?,
    val span: KonSpan?,
    val fields: MutableList<SchemaFieldEntry>,
    val nestedTypes: MutableList<PendingType>,
)
