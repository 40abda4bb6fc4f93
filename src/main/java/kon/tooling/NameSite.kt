package kon.tooling

import kon.schema.ResolvedType
import kon.schema.SchemaFieldEntry
import kon.schema.SchemaTypeEntry
import kon.tree.CstConstruction
import kon.tree.CstMember

/**
 * The name NameLookup matched, with the schema context at that point.
 */
internal sealed interface NameSite {
    /** A construction path; `root` marks a top-level construction. */
    data class Construction(
        val node: CstConstruction,
        val type: SchemaTypeEntry?,
        val enclosing: SchemaTypeEntry?,
        val expected: ResolvedType?,
        val root: Boolean,
    ) : NameSite

    /** A member name; `owner` is the schema type of the object holding it. */
    data class Member(val node: CstMember, val owner: SchemaTypeEntry?) : NameSite {
        /**
         * The first field with the member's name, or null without an owner or such a field.
         */
        val field: SchemaFieldEntry? get() = owner?.fields?.firstOrNull { it.name == node.name }
    }
}
