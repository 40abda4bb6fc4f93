@file:JvmName("BuiltinsKt")

package kon.schema

/**
 * Returns the [BuiltinType] named [name], or `null` when [name] is not one of the
 * built-in types.
 *
 * Matching is case-insensitive, as a linear scan over [BuiltinType.entries].
 */
fun builtinTypeFor(name: String): BuiltinType? =
    BuiltinType.entries.firstOrNull { it.specName.equals(name, ignoreCase = true) }
