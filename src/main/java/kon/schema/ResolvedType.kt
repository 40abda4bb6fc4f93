package kon.schema

// A type with every reference turned into a schema entry or a builtin.
sealed interface ResolvedType
