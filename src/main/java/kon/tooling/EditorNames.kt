/*
 * Helpers for editor tooling over the concrete syntax tree: finding the name site at a span,
 * unwrapping nullable resolved types, rendering type references as source text, and merging KDoc
 * strings. The KDoc counter walks each root value recursively. The two private overloads call each
 * other, descending through constructions, list elements and object-literal members.
 */
package kon.tooling

import kon.diagnostics.KonSpan
import kon.schema.ListOf
import kon.schema.Named
import kon.schema.Nullable
import kon.schema.ResolvedNullable
import kon.schema.ResolvedType
import kon.schema.SchemaTypeIndex
import kon.schema.TypeRef
import kon.tree.CstBlockMember
import kon.tree.CstConstruction
import kon.tree.CstFile
import kon.tree.CstListLiteral
import kon.tree.CstLiteralValue
import kon.tree.CstObjectLiteral
import kon.tree.CstProperty
import kon.tree.CstValue

/** Looks up the name site at [span]. */
internal fun findName(file: CstFile, span: KonSpan, schema: SchemaTypeIndex?): NameSite? =
    NameLookup(span, schema).find(file)

/**
 * Removes only one ResolvedNullable layer. A null receiver stays null, and any other type is
 * returned unchanged.
 */
internal fun ResolvedType?.withoutNullability(): ResolvedType? =
    when (this) {
        is ResolvedNullable -> inner
        else -> this
    }

/**
 * Renders recursively, so ListOf(Nullable(Named "Int")) becomes "List<Int?>".
 */
fun TypeRef.render(): String =
    when (this) {
        is Named -> name
        is Nullable -> "${inner.render()}?"
        is ListOf -> "List<${element.render()}>"
    }

/** Merges the given KDoc comments into one text, dropping empty and repeated ones. */
fun documentation(vararg kdocs: String?): String? =
    kdocs
        .filterNotNull()
        .map { raw ->
            raw
                .trimIndent()
                .lines()
                .joinToString("\n") { line ->
                    // Strip a leading "* " decoration from comment lines
                    val leftTrimmed = line.trimStart()
                    // Lines without a leading '*' keep their original indentation. For example, "
                    // * foo" becomes "foo" and "  *bar" becomes "bar".
                    if (leftTrimmed.startsWith('*')) leftTrimmed.removePrefix("*").removePrefix(" ") else line
                }
                .trim()
        }
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString("\n\n")
        .ifEmpty { null }

/** Every KDoc comment attached in the file, with multiplicity. */
fun CstFile.attachedKDocs(): Map<String, Int> =
    buildList { roots.forEach { collectKDocs(it) } }
        .groupingBy { it }
        .eachCount()

/**
 * A construction's kdoc is added before those in its body, so the list is in pre-order; literal
 * values contribute nothing.
 */
private fun MutableList<String>.collectKDocs(value: CstValue) {
    when (value) {
        is CstConstruction -> {
            value.kdoc?.let(this::add)
            collectKDocs(value.body)
        }
        is CstListLiteral -> value.elements.forEach { collectKDocs(it) }
        is CstLiteralValue -> Unit
    }
}

private fun MutableList<String>.collectKDocs(body: CstObjectLiteral) {
    for (member in body.members) {
        // Each member's kdoc is added before any found inside its value or body.
        member.kdoc?.let(this::add)
        when (member) {
            is CstProperty -> collectKDocs(member.value)
            is CstBlockMember -> collectKDocs(member.body)
        }
    }
}
