package kon.schema

/** `List<T>`. */
data class ResolvedListOf(val element: ResolvedType) : ResolvedType
