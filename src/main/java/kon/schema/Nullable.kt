package kon.schema

// A nullable `T?`.
data class Nullable(val inner: TypeRef) : TypeRef
