package kon.schema

/** The index of declared schema types, looked up by FQN. */
public class SchemaTypeIndex(public val entries: List<SchemaTypeEntry>) {
    /**
     * Keys are lowercased, so lookups ignore case.
     */
    private val byLowerFqn: Map<String, SchemaTypeEntry> = indexByLowerFqn(entries)

    /** The type with the given `fqn`, matched case-insensitively. */
    public fun typeByFqn(fqn: String): SchemaTypeEntry? = this.byLowerFqn[fqn.lowercase()]

    /** Resolves a TypeRef, or null if a named type is undeclared. */
    public fun resolve(reference: TypeRef): ResolvedType? = when (reference) {
        is Named -> this.resolveNamed(reference)
        is Nullable -> this.resolve(reference.inner)?.let(::ResolvedNullable)
        is ListOf -> this.resolve(reference.element)?.let(::ResolvedListOf)
    }

    private fun resolveNamed(reference: Named): ResolvedType? {
        // Only undotted names can be builtins, so `pkg.String` always resolves to a declared type.
        // An undotted non-builtin still falls through to declared types.
        if ('.' !in reference.name) builtinTypeFor(reference.name)?.let { return ResolvedBuiltin(it) }
        return this.typeByFqn(reference.name)?.let(::ResolvedSchemaType)
    }
}
