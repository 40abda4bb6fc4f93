package kon.diagnostics

/**
 * Constant names appear verbatim in rendered diagnostics, so renaming one changes the output text.
 */
enum class KonErrorCode {
    /**
     * The only code that makes Kon.parse skip evaluation and return no document.
     */
    E_PARSE,
    E_ROOT_TYPE,
    E_UNKNOWN_PROPERTY,
    E_UNKNOWN_TYPE,
    E_BLOCK_NOT_ALLOWED,
    E_DUPLICATE_PROPERTY,
    E_UNRESOLVED_TEMPLATE,
    E_TEMPLATE_PATH,
    E_TEMPLATE_NOT_PRIMITIVE,
    E_ASSIGNABILITY,
    E_NULL_NOT_ALLOWED,
    E_RANGE,
    E_MISSING_FIELD,
    // A referenced schema could not be loaded.
    E_SCHEMA_REFERENCE,
    // An invalid schema document, or a value not assignable to a schema-declared type.
    E_SCHEMA_INVALID,
    // An empty or malformed schema `name`.
    E_SCHEMA_NAME_FQN,
    // A schema `name` that doesn't match the schema's own identity.
    E_SCHEMA_UNKNOWN_FQN,
    // A schema with an illegal `extends`.
    E_SCHEMA_BUILTIN_EXTEND,
    // A schema `types` entry whose `ref`'d type name isn't in `types`.
    E_SCHEMA_TYPE_REF,
    // Two distinct structural paths in a single document that differ by letter case alone.
    E_CASE_COLLISION,
    // A schema type declared twice under the same name.
    E_TYPE_CONFLICT,
    // A field declared twice in one schema type.
    E_FIELD_CONFLICT,
}
