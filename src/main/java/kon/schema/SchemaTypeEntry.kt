package kon.schema

/** A declared type: its package-qualified name, simple name, fields, and optional KDoc. */
public class SchemaTypeEntry(
    public val fqn: String,
    public val simpleName: String,
    public val fields: List<SchemaFieldEntry>,
    public val kdoc: String?
)
