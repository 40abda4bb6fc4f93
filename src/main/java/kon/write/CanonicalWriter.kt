package kon.write

import kon.model.KonDocument
import kon.model.KonList
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonValue

/**
 * Writes [document] in the canonical KON text form.
 *
 *  * each schema reference is written first as a `// schema: ` line;
 *  * four-space indentation, one statement per line;
 *  * property and list-element order is preserved;
 *  * identifiers go through [renderIdentifier], type names through [renderTypeName] and
 *    primitives through [renderPrimitive].
 *
 * Every root value must be a [KonObject] carrying its type name; anything else is rejected
 * with an [IllegalArgumentException].
 */
fun renderCanonicalDocument(
    document: KonDocument,
    repeatObjectBlocks: Boolean = true,
): String {
    val out = StringBuilder()
    for (reference in document.schemaReferences) {
        // Schema lines are written before any root, so they always open the output.
        out.appendLine("// schema: ${reference.location}")
    }
    for (root in document.roots) {
        // The type name becomes the block header, so a root that is not an object has nothing to
        // head it.
        val rootObject = root as? KonObject
            ?: throw IllegalArgumentException("a root must be an object: $root")
        val header = rootObject.typeName?.let { renderTypeName(it) }
            ?: throw IllegalArgumentException("a root must carry its type name: $root")
        appendObject(out, rootObject, header, rootObject.kdoc, indent = "", repeatObjectBlocks = repeatObjectBlocks)
    }
    return out.toString()
}

/** Emits one object block `header { properties }` at [indent]. */
private fun appendObject(
    out: StringBuilder,
    obj: KonObject,
    header: String,
    kdoc: String?,
    indent: String,
    repeatObjectBlocks: Boolean,
) {
    appendKDocLine(out, kdoc, indent)
    // An object with no properties is written on one line as `Header { }`.
    if (obj.properties.isEmpty()) {
        out.appendLine("$indent$header { }")
        return
    }
    out.appendLine("$indent$header {")
    val memberIndent = "$indent    "
    for (property in obj.properties) {
        appendMember(out, property, memberIndent, repeatObjectBlocks)
    }
    out.appendLine("$indent}")
}

/** Emits one `Property = value` statement at [indent]. */
private fun appendMember(
    out: StringBuilder,
    property: KonProperty,
    indent: String,
    repeatObjectBlocks: Boolean,
) {
    val name = renderIdentifier(property.name)
    when (val value = property.value) {
        // An object value renders as a nested block named after the property; the
        // property's KDoc wins over the object's own.
        is KonObject -> {
            val kdoc = property.kdoc ?: value.kdoc
            appendObject(out, value, name, kdoc, indent, repeatObjectBlocks)
        }
        is KonList -> appendListMember(out, property, name, value, indent, repeatObjectBlocks)
        else -> {
            appendKDocLine(out, property.kdoc, indent)
            out.appendLine("$indent$name = ${renderPrimitive(value)}")
        }
    }
}

/** Emits `Property = value` for a [KonList] value, choosing the layout by element shape. */
private fun appendListMember(
    out: StringBuilder,
    property: KonProperty,
    name: String,
    list: KonList,
    indent: String,
    repeatObjectBlocks: Boolean,
) {
    val elements = list.elements
    // This is null for an empty list or when the first element is not an object, which rules out
    // repeated blocks.
    val first = elements.firstOrNull() as? KonObject
    // Two or more untyped objects, with no property KDoc differing from the first block's own,
    // are written as repeated blocks named after the property, without a `= [ ]` wrapper.
    if (
        repeatObjectBlocks &&
        elements.size > 1 &&
        first != null &&
        (property.kdoc == null || property.kdoc == first.kdoc) &&
        elements.all { it is KonObject && it.typeName == null }
    ) {
        // Each block keeps its own KDoc. Here the property KDoc is either absent or the same as
        // the first block's, so nothing is lost.
        for (element in elements) {
            val block = element as KonObject
            appendObject(out, block, name, block.kdoc, indent, repeatObjectBlocks)
        }
        return
    }
    // In repeated mode trailing objects without a type name are written as blocks after
    // the list; only the prefix before them stays in the value list. Otherwise every
    // element stays in the value list.
    val explicit = if (repeatObjectBlocks) {
        // For example, [1, A{}, untyped, untyped] keeps [1, A{}] in the list. A list of only
        // untyped objects leaves this empty, which is written as `name = []` followed by the
        // blocks.
        elements.dropLastWhile { it is KonObject && it.typeName == null }
    } else {
        elements
    }
    appendKDocLine(out, property.kdoc, indent)
    // `all` holds on an empty list, so an empty value list takes the inline form `[]`.
    if (explicit.all { it.isRenderedPrimitive() }) {
        out.appendLine("$indent$name = ${renderInlineList(explicit)}")
    } else {
        appendMultilineList(out, "$indent$name = [", explicit, indent, repeatObjectBlocks)
    }
    // The trailing untyped objects, each as a block named after the property.
    for (index in explicit.size until elements.size) {
        val block = elements[index] as KonObject
        appendObject(out, block, name, block.kdoc, indent, repeatObjectBlocks)
    }
}

/**
 * Emits one element of a multi-line list: a [KonObject] as a block headed by its type name,
 * a nested list as an inline list when all its elements are primitive or as a bracketed
 * sub-list otherwise, and a primitive on its own line.
 */
private fun appendListElement(
    out: StringBuilder,
    element: KonValue,
    indent: String,
    repeatObjectBlocks: Boolean,
) {
    when (element) {
        is KonObject -> {
            // Untyped objects are only allowed as trailing blocks in repeated mode. Anywhere
            // inside a list they have no header, so they are rejected.
            val header = element.typeName?.let { renderTypeName(it) }
                ?: throw IllegalArgumentException("an object in a list must carry its type name: $element")
            appendObject(out, element, header, element.kdoc, indent, repeatObjectBlocks)
        }
        is KonList -> if (element.elements.all { it.isRenderedPrimitive() }) {
            // Nested lists have no name of their own, so only the brackets are written.
            out.appendLine("$indent${renderInlineList(element.elements)}")
        } else {
            appendMultilineList(out, "$indent[", element.elements, indent, repeatObjectBlocks)
        }
        else -> out.appendLine("$indent${renderPrimitive(element)}")
    }
}

/** Emits one element per line between [openingLine] and a closing `]` at [indent]. */
private fun appendMultilineList(
    out: StringBuilder,
    openingLine: String,
    elements: List<KonValue>,
    indent: String,
    repeatObjectBlocks: Boolean,
) {
    out.appendLine(openingLine)
    val elementIndent = "$indent    "
    for (element in elements) {
        appendListElement(out, element, elementIndent, repeatObjectBlocks)
    }
    out.appendLine("$indent]")
}

/** Renders [elements] (all primitive) on one line as `[e1, e2, …]` in order. */
private fun renderInlineList(elements: List<KonValue>): String =
    elements.joinToString(", ", prefix = "[", postfix = "]") { renderPrimitive(it) }

/** Emits [kdoc] rendered at [indent] followed by a newline, or nothing when absent. */
private fun appendKDocLine(out: StringBuilder, kdoc: String?, indent: String) {
    if (kdoc != null) {
        // The rendered KDoc gets its own line ending here.
        out.appendLine(renderKDoc(kdoc, indent))
    }
}

/** True for every [KonValue] other than an object or a list — i.e. one that fits on a line. */
private fun KonValue.isRenderedPrimitive(): Boolean = this !is KonObject && this !is KonList
