/*
 * Collects schema type declarations through a nested builder language and turns them into a
 * checked, flattened schema set. Each type or extend call builds a tree of pending types right
 * away. Finalize then registers every declared tree in an index keyed by lowercased fully
 * qualified name and merges extensions into their targets. Unless external types are allowed, it
 * checks field type references against enclosing scopes, and then it lists the winning types in
 * order. Problems become error diagnostics in one shared list and are never thrown.
 */
package kon.schema

import java.util.Locale
import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity

class KonSchemaBuilder internal constructor() {
    private val topLevelTypes = mutableListOf<PendingType>()
    private val extensions = mutableListOf<PendingType>()
    private val diagnostics = mutableListOf<KonDiagnostic>()

    /**
     * This is the same list object seen read-only, so it also shows diagnostics reported later
     * during finalize.
     */
    internal val collectedDiagnostics: List<KonDiagnostic> = diagnostics

    fun type(
        name: String,
        kdoc: String? = null,
        span: KonSpan? = null,
        declare: TypeScope.() -> Unit,
    ) {
        // The declare block runs now, so field and nested-type errors inside it are reported at
        // once rather than during finalize.
        topLevelTypes += collectType(name, kdoc, span, declare)
    }

    fun extend(
        fqn: String,
        kdoc: String? = null,
        span: KonSpan? = null,
        declare: TypeScope.() -> Unit,
    ) {
        // Extensions are only stored here, so an extension may come before its target is declared;
        // merging happens in finalize.
        extensions += collectType(fqn, kdoc, span, declare)
    }

    internal fun finalize(allowExternalTypes: Boolean = false): KonSchemaSet {
        val declaredIndex = mutableMapOf<String, PendingType>()
        // The index must hold every declared type, nested ones included, before extensions look up
        // their targets.
        checkUniqueness(declaredIndex)
        applyExtensions(declaredIndex, allowExternalTypes)

        // Only the first declaration registered under each lowercased name wins; duplicates and
        // case collisions lose, and traversal from a loser stops at it.
        val topLevelWinners = topLevelTypes.filter { isWinner(it, declaredIndex) }
        // With external types allowed, no reference is checked, since names may refer to types
        // outside this builder.
        if (!allowExternalTypes) {
            // The top-level winners form the outermost scope, so a simple name can reach any of
            // them from any depth.
            topLevelWinners.forEach { declared ->
                resolveReferencesIn(declared, enclosingScopes = listOf(topLevelWinners), declaredIndex)
            }
        }

        val entries = mutableListOf<SchemaTypeEntry>()
        // Entries come out in pre-order: each type comes before its nested types.
        topLevelWinners.forEach { collectEntries(it, declaredIndex, entries) }

        return KonSchemaSet(SchemaTypeIndex(entries))
    }

    private fun collectType(
        fqn: String,
        kdoc: String?,
        span: KonSpan?,
        declare: TypeScope.() -> Unit,
    ): PendingType {
        // Nested type calls inside the block recurse into this method, so the whole subtree is
        // built here.
        val scope = TypeScope(fqn).apply(declare)
        return PendingType(
            fqn = fqn,
            simpleName = simpleNameOf(fqn),
            kdoc = kdoc,
            span = span,
            fields = scope.fields,
            nestedTypes = scope.nestedTypes,
        )
    }

    private fun checkUniqueness(declaredIndex: MutableMap<String, PendingType>) {
        topLevelTypes.forEach { declared -> checkUniquenessOf(declared, declaredIndex) }
    }

    private fun checkUniquenessOf(node: PendingType, declaredIndex: MutableMap<String, PendingType>) {
        // For example, "a.Foo" and "A.foo" both map to the key "a.foo".
        val key = node.fqn.lowercase(Locale.ROOT)
        val existing = declaredIndex[key]
        if (existing == null) {
            declaredIndex[key] = node
        } else if (existing.fqn == node.fqn) {
            report(KonErrorCode.E_TYPE_CONFLICT, node.span, "type '${node.fqn}' is already declared")
        } else {
            report(
                KonErrorCode.E_CASE_COLLISION,
                node.span,
                "type '${node.fqn}' collides with '${existing.fqn}' only by case",
            )
        }

        // The walk goes on below a losing node, so its nested names are still registered or
        // reported.
        node.nestedTypes.forEach { nested -> checkUniquenessOf(nested, declaredIndex) }
    }

    private fun applyExtensions(
        declaredIndex: MutableMap<String, PendingType>,
        allowExternalTypes: Boolean,
    ) {
        extensions.forEach { extension ->
            if (extension.fqn.isBuiltinName()) {
                report(
                    KonErrorCode.E_SCHEMA_BUILTIN_EXTEND,
                    extension.span,
                    "built-in type '${extension.fqn}' cannot be extended",
                )
                return@forEach
            }
            // The lookup ignores case, so extending "a.foo" merges into a declared "a.Foo".
            val target = declaredIndex[extension.fqn.lowercase(Locale.ROOT)]
            if (target == null) {
                // When external types are allowed, an unknown target is skipped without a
                // diagnostic.
                if (!allowExternalTypes) {
                    report(
                        KonErrorCode.E_SCHEMA_UNKNOWN_FQN,
                        extension.span,
                        "extension target '${extension.fqn}' does not exist in the schema set",
                    )
                }
                return@forEach
            }
            mergeInto(target, extension, declaredIndex)
        }
    }

    private fun String.isBuiltinName(): Boolean {
        // Besides the names that builtinTypeFor recognizes, "List" in any case counts as built-in.
        return builtinTypeFor(this) != null || equals("List", ignoreCase = true)
    }

    private fun mergeInto(
        target: PendingType,
        extension: PendingType,
        declaredIndex: MutableMap<String, PendingType>,
    ) {
        extension.fields.forEach { field ->
            if (target.fields.any { it.name == field.name }) {
                report(
                    KonErrorCode.E_FIELD_CONFLICT,
                    field.span,
                    "field '${field.name}' is already declared in type '${target.fqn}'",
                )
            } else {
                // This changes the target's own list, which later appears in its schema entry.
                target.fields += field
            }
        }

        extension.nestedTypes.forEach { nested ->
            val nestedKey = nested.fqn.lowercase(Locale.ROOT)
            // A clash here, even one that differs only in case, is reported as a type conflict.
            if (declaredIndex.containsKey(nestedKey)) {
                report(KonErrorCode.E_TYPE_CONFLICT, nested.span, "type '${nested.fqn}' is already declared")
                return@forEach
            }
            target.nestedTypes += nested
            // The subtree keeps any earlier registration, so a clashing descendant is not a
            // winner.
            registerSubtree(nested, declaredIndex)
        }

        // The first doc comment found is kept; an extension's comment only fills a missing one.
        if (target.kdoc == null) target.kdoc = extension.kdoc
    }

    private fun registerSubtree(root: PendingType, declaredIndex: MutableMap<String, PendingType>) {
        val key = root.fqn.lowercase(Locale.ROOT)
        if (!declaredIndex.containsKey(key)) {
            declaredIndex[key] = root
        }
        root.nestedTypes.forEach { nested -> registerSubtree(nested, declaredIndex) }
    }

    private fun resolveReferencesIn(
        node: PendingType,
        enclosingScopes: List<List<PendingType>>,
        declaredIndex: MutableMap<String, PendingType>,
    ) {
        // Losing nodes, and everything below them, are not checked.
        if (!isWinner(node, declaredIndex)) return

        // The node's own nested types shadow those of the enclosing scopes.
        val scopes = listOf(node.nestedTypes) + enclosingScopes

        // Scopes run from the innermost outward: the node's nested types, then each enclosing
        // type's, then the top level.
        node.fields.forEach { field ->
            if (!field.type.resolvesInScopes(scopes, declaredIndex)) {
                report(
                    KonErrorCode.E_SCHEMA_TYPE_REF,
                    field.span,
                    "type reference '${renderTypeRef(field.type)}' cannot be resolved",
                )
            }
        }

        node.nestedTypes.forEach { nested ->
            resolveReferencesIn(nested, scopes, declaredIndex)
        }
    }

    /**
     * Nullable and list wrappers are peeled off so only the innermost named type is checked; a
     * list of nullable Foo checks Foo.
     */
    private fun TypeRef.resolvesInScopes(
        scopes: List<List<PendingType>>,
        declaredIndex: MutableMap<String, PendingType>,
    ): Boolean = when (this) {
        is Named -> resolvesNamed(name, scopes, declaredIndex)
        is Nullable -> inner.resolvesInScopes(scopes, declaredIndex)
        is ListOf -> element.resolvesInScopes(scopes, declaredIndex)
    }

    private fun resolvesNamed(
        name: String,
        scopes: List<List<PendingType>>,
        declaredIndex: MutableMap<String, PendingType>,
    ): Boolean {
        // A dotted name is a fully qualified reference; a simple name is looked up in the scopes.
        if (name.contains('.')) {
            // A dotted name is looked up in the whole index, ignoring case, including nested types
            // added by extensions.
            return declaredIndex.containsKey(name.lowercase(Locale.ROOT))
        }
        if (builtinTypeFor(name) != null) return true
        // A match in any scope is enough, ignoring case, so this check only asks whether the name
        // exists.
        return scopes.any { scope -> scope.any { it.simpleName.equals(name, ignoreCase = true) } }
    }

    private fun collectEntries(
        node: PendingType,
        declaredIndex: MutableMap<String, PendingType>,
        entries: MutableList<SchemaTypeEntry>,
    ) {
        // A losing node adds no entry, and neither do its nested types.
        if (!isWinner(node, declaredIndex)) return
        entries += SchemaTypeEntry(
            fqn = node.fqn,
            simpleName = node.simpleName,
            fields = node.fields.toList(),
            kdoc = node.kdoc,
        )
        node.nestedTypes.forEach { nested -> collectEntries(nested, declaredIndex, entries) }
    }

    // A node wins when it is the very declaration registered under its lowercased name.
    private fun isWinner(node: PendingType, declaredIndex: MutableMap<String, PendingType>): Boolean =
        declaredIndex[node.fqn.lowercase(Locale.ROOT)] === node

    /**
     * Every report is an error; a missing span falls back to neutralSchemaSpan.
     */
    private fun report(code: KonErrorCode, span: KonSpan?, message: String) {
        diagnostics += KonDiagnostic(
            severity = Severity.ERROR,
            code = code,
            span = span ?: neutralSchemaSpan,
            message = message,
        )
    }

    /**
     * As an inner class it reaches the builder's report and collectType, so diagnostics from every
     * depth go into one list.
     */
    inner class TypeScope internal constructor(private val fqn: String) {
        internal val fields = mutableListOf<SchemaFieldEntry>()
        internal val nestedTypes = mutableListOf<PendingType>()

        fun field(name: String, type: String, kdoc: String? = null, span: KonSpan? = null) {
            val parsedType = parseTypeRef(type)
            // A type string that cannot be parsed is reported, and the field is dropped.
            if (parsedType == null) {
                report(KonErrorCode.E_SCHEMA_TYPE_REF, span, "type reference '$type' is invalid")
                return
            }
            field(name, parsedType, kdoc, span)
        }

        fun field(name: String, type: TypeRef, kdoc: String? = null, span: KonSpan? = null) {
            // Within one declaration block, the first field with a given name is kept and later
            // ones are reported.
            if (fields.any { it.name == name }) {
                report(KonErrorCode.E_FIELD_CONFLICT, span, "field '$name' is already declared in type '$fqn'")
                return
            }
            fields += SchemaFieldEntry(name, type, kdoc, span)
        }

        fun type(name: String, kdoc: String? = null, span: KonSpan? = null, declare: TypeScope.() -> Unit) {
            // The nested name extends the parent's: "a.Outer" with nested "Inner" becomes
            // "a.Outer.Inner".
            nestedTypes += collectType("$fqn.$name", kdoc, span, declare)
        }
    }
}
