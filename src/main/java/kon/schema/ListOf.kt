package kon.schema

// A list `List<T>`.
data class ListOf(val element: TypeRef) : TypeRef
