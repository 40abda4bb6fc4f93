package kon.schema

/** A schema type: points at an entry of the schema set. */
data class ResolvedSchemaType(val entry: SchemaTypeEntry) : ResolvedType
