package kon.schema

/** `T?`. */
data class ResolvedNullable(val inner: ResolvedType) : ResolvedType
