/*
 * Lazily builds the schema set that describes schema documents themselves, declaring types and
 * fields with the same builder used for other schemas. The types declared inside `Schema` are
 * referred to by dotted names in field types. Any error diagnostic makes `buildSchemaSet` throw,
 * so a bad declaration here fails on the first read of `set`.
 */
package kon.schema

/**
 * The meta-schema: [KonSchemaSet] describing KON schema documents. Its root
 * type is `Schema`; its dotted types are `Schema.TypeEntry` and `Schema.FieldEntry`.
 */
object MetaSchema {
    /**
     * If the builder throws, the lazy value stays uninitialized, so the next read runs the builder
     * again.
     */
    val set: KonSchemaSet by lazy {
        buildSchemaSet {
            type("Schema", "Root type of every schema document.") {
                field(
                    "type",
                    "List<Schema.TypeEntry>",
                    "One entry per declared (or extended) type, in declaration order.",
                )
                type("TypeEntry") {
                    field("name", "String?")
                    field("fqn", "String?")
                    field(
                        "fields",
                        "List<Schema.FieldEntry>",
                        "Fields declared for this type.",
                    )
                    // This field refers to its own entry type, so type entries can nest to any
                    // depth.
                    field(
                        "type",
                        "List<Schema.TypeEntry>",
                        "Types nested within this type: their FQN continues below it.",
                    )
                }
                type("FieldEntry") {
                    field("name", "String")
                    field("type", "String")
                }
            }
        }
    }
}
