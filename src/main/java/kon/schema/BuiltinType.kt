package kon.schema

/**
 * The built-in types recognized directly by the KON grammar.
 */
enum class BuiltinType(val specName: String) {
    /**
     * builtinTypeFor matches specName ignoring case, so "int" resolves to INT.
     */
    INT("Int"),
    LONG("Long"),
    FLOAT("Float"),
    DOUBLE("Double"),
    CHAR("Char"),
    BOOLEAN("Boolean"),
    STRING("String"),
}
