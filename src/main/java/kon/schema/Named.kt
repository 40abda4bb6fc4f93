package kon.schema

// A named type `T`: a built-in, a simple or a dotted schema type name.
data class Named(val name: String) : TypeRef
