package kon.tooling

import kon.diagnostics.KonSpan
import kon.schema.ResolvedListOf
import kon.schema.ResolvedSchemaType
import kon.schema.ResolvedType
import kon.schema.SchemaTypeEntry
import kon.schema.SchemaTypeIndex
import kon.tree.CstBlockMember
import kon.tree.CstConstruction
import kon.tree.CstFile
import kon.tree.CstListLiteral
import kon.tree.CstLiteralValue
import kon.tree.CstMember
import kon.tree.CstObjectLiteral
import kon.tree.CstProperty
import kon.tree.CstValue
import kon.validate.resolveFieldRef
import kon.validate.resolveInstanceType

/**
 * Locates the construction path segment or member name whose span is `span`,
 * reporting which of the two was hit.
 *
 * The walk carries the enclosing object's type, so member types resolve from
 * its fields, and the expected value type down to nested values.
 */
internal class NameLookup(
    private val span: KonSpan,
    private val schema: SchemaTypeIndex?,
) {
    /** Searches the file; returns null if no name has the span. */
    public fun find(file: CstFile): NameSite? {
        for (root in file.roots) {
            // Roots have no enclosing or expected type, and the first match wins.
            findConstruction(root, enclosing = null, expected = null, isRoot = true)?.let { return it }
        }

        return null
    }

    private fun findConstruction(
        node: CstConstruction,
        enclosing: SchemaTypeEntry?,
        expected: ResolvedType?,
        isRoot: Boolean = false,
    ): NameSite? {
        val constructed = node.path.joinToString(".") { it.name }
        // Stays null without a schema, and resolves relative to the enclosing type's fqn.
        val type = schema?.resolveInstanceType(constructed, enclosing?.fqn)

        // Path segments are checked before the body, so a hit on the construction's own name never
        // descends.
        if (node.path.any { it.span == span }) {
            return NameSite.Construction(node, type, enclosing, expected, isRoot)
        }

        // The body's members take the constructed type as their owner.
        return findMembers(node.body, type)
    }

    private fun findMembers(body: CstObjectLiteral, owner: SchemaTypeEntry?): NameSite? {
        for (member in body.members) {
            // Built before the span check so its field lookup also gives the expected type.
            val site = NameSite.Member(member, owner)

            if (member.nameSpan == span) {
                return site
            }

            // The expected type comes from the owner's field of the same name.
            val expected = if (owner == null) {
                null
            } else {
                // Nullability is stripped so the list and schema-type checks below see the
                // underlying type.
                site.field
                    ?.let { field -> schema?.resolveFieldRef(field.type, owner) }
                    .withoutNullability()
            }

            val found = when (member) {
                is CstProperty -> findValue(member.value, owner, expected)
                is CstBlockMember -> {
                    // A block under a list field takes the list's element type.
                    val element = if (expected is ResolvedListOf) {
                        // E.g. a field typed as a list of nullable Foo makes the block resolve
                        // against Foo.
                        expected.element.withoutNullability()
                    } else {
                        expected
                    }
                    // A non-schema element type leaves the block's members untyped, but they are
                    // still searched.
                    findMembers(member.body, (element as? ResolvedSchemaType)?.entry)
                }
            }

            if (found != null) return found
        }

        return null
    }

    private fun findValue(
        value: CstValue,
        enclosing: SchemaTypeEntry?,
        expected: ResolvedType?,
    ): NameSite? = when (value) {
        is CstConstruction -> findConstruction(value, enclosing, expected)
        is CstListLiteral -> value.elements.firstNotNullOfOrNull { element ->
            val elementType = (expected as? ResolvedListOf)?.element.withoutNullability()
            // Each element is searched with the list's element type, and the first hit wins.
            findValue(element, enclosing, elementType)
        }
        is CstLiteralValue -> null
    }
}
