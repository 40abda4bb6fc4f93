/*
 * Resolves type names written in instances, and field type references, against the schema index.
 * Dotted names are looked up as given. Simple names are tried in each enclosing scope from the
 * innermost outwards, and then as a plain name.
 */
package kon.validate

import kon.schema.Named
import kon.schema.ListOf
import kon.schema.Nullable
import kon.schema.ResolvedBuiltin
import kon.schema.ResolvedListOf
import kon.schema.ResolvedNullable
import kon.schema.ResolvedSchemaType
import kon.schema.ResolvedType
import kon.schema.SchemaTypeEntry
import kon.schema.SchemaTypeIndex
import kon.schema.TypeRef
import kon.schema.builtinTypeFor

fun SchemaTypeIndex.resolveInstanceType(reference: String, enclosingFqn: String?): SchemaTypeEntry? {
    if (reference.contains('.')) {
        return typeByFqn(reference)
    }

    // try the names visible at the enclosing construction location from the innermost scope outwards;
    // the innermost one that names a real schema type wins, otherwise the plain name is looked up
    if (enclosingFqn != null) {
        var scope: String? = enclosingFqn
        while (scope != null) {
            // With enclosingFqn "a.b" and reference "C", this tries "a.b.C", then "a.C", and then
            // falls through to "C".
            val visible = typeByFqn("$scope.$reference")
            if (visible != null) {
                return visible
            }
            scope = parentFqnOf(scope)
        }
    }

    return typeByFqn(reference)
}

private fun parentFqnOf(fqn: String): String? {
    val lastDot = fqn.lastIndexOf('.')
    return if (lastDot < 0) null else fqn.substring(0, lastDot)
}

/**
 * A type counts as top-level only when its fqn contains no dot.
 */
fun isTopLevel(entry: SchemaTypeEntry): Boolean = entry.fqn.indexOf('.') < 0

/**
 * Wrappers are peeled recursively and rebuilt around the result, so an unresolved leaf makes the
 * whole reference null. A named leaf is tried as a builtin before a schema type.
 */
fun SchemaTypeIndex.resolveFieldRef(reference: TypeRef, declaringType: SchemaTypeEntry): ResolvedType? {
    return when (reference) {
        is Nullable -> resolveFieldRef(reference.inner, declaringType)?.let { ResolvedNullable(it) }
        is ListOf -> resolveFieldRef(reference.element, declaringType)?.let { ResolvedListOf(it) }
        is Named -> builtinTypeFor(reference.name)?.let { ResolvedBuiltin(it) }
            ?: resolveInstanceType(reference.name, declaringType.fqn)?.let { ResolvedSchemaType(it) }
    }
}
