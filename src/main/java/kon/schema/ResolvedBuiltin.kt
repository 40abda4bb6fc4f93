package kon.schema

/** A built-in type. */
data class ResolvedBuiltin(val type: BuiltinType) : ResolvedType
