package kon.schema

import kon.diagnostics.KonSpan

// A field under construction during `buildSchemaSet`.
class SchemaFieldEntry(
    val name: String,
    val type: TypeRef,
    val kdoc: String?,
    val span: KonSpan?,
)
