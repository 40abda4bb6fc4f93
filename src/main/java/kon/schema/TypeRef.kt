package kon.schema

/** The algebraic model of a type expression. */
public sealed interface TypeRef
