/*
 * Turns parsed schema documents into calls on a shared KonSchemaBuilder and records an error
 * diagnostic for each piece of bad structure instead of throwing. walkDocument checks for a single
 * Schema root and passes its type entries to walkTypeEntry. A named entry opens a type, nested in
 * the enclosing scope when there is one, and an fqn entry opens an extension through
 * builder.extend. Each opened scope then walks its entry body, where fields entries become
 * scope.field calls and nested type entries recurse. A bad entry is skipped on its own, so the
 * entries after it are still walked.
 */
package kon.schema

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.model.KonDocument
import kon.model.KonList
import kon.model.KonNull
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonString
import kon.model.property
import kon.schema.KonSchemaBuilder.TypeScope

// Walks schema documents and turns their type and field entries into builder
// calls, collecting a diagnostic for every piece of invalid schema structure.
internal class SchemaLoader(
    private val builder: KonSchemaBuilder,
    private val sourceName: String,
) {
    /**
     * This list is never cleared, so it gathers diagnostics from every walkDocument call on the
     * same instance, and the caller reads it only after walking all documents.
     */
    internal val diagnostics: MutableList<KonDiagnostic> = mutableListOf()

    private val fallbackSpan: KonSpan
        get() = KonSpan(sourceName, 1, 1)

    internal fun walkDocument(document: KonDocument) {
        // An empty document and one with two or more roots are both rejected here, and nothing in
        // them is walked.
        if (document.roots.size != 1) {
            report(KonErrorCode.E_SCHEMA_INVALID, fallbackSpan, "a schema document must have exactly one root construction")
            return
        }
        val root = document.roots[0] as? KonObject
        // The root type name is compared without regard to case, so "schema" and "SCHEMA" are both
        // accepted.
        if (root == null || !root.typeName.equals("Schema", ignoreCase = true)) {
            report(KonErrorCode.E_SCHEMA_INVALID, fallbackSpan, "expected a 'Schema' root")
            return
        }
        // Passing a null scope makes named entries top-level builder types, and a missing type
        // property walks nothing.
        walkTypeEntries(root.property("type"), null)
    }

    private fun walkTypeEntries(typeProperty: KonProperty?, enclosingScope: TypeScope?) {
        if (typeProperty == null) return
        val entries = entryObjectsOf(typeProperty) ?: return
        entries.forEachIndexed { index, entry ->
            // The leading kdoc of a `type` property documents its FIRST entry
            // only; later entries carry their own kdoc or none.
            val entryKdoc = entry.kdoc ?: if (index == 0) typeProperty.kdoc else null
            walkTypeEntry(entry, entryKdoc, enclosingScope)
        }
    }

    private fun walkTypeEntry(entry: KonObject, kdoc: String?, enclosingScope: TypeScope?) {
        val nameProperty = entry.property("name")
        val fqnProperty = entry.property("fqn")
        val name = optionalStringOf(nameProperty)
        val fqn = optionalStringOf(fqnProperty)
        // optionalStringOf has already reported values that are neither strings nor null and
        // treats them as absent, so an entry whose name is a number and which has no fqn gets two
        // diagnostics: "must be a string" and "neither".
        if (name != null && fqn != null) {
            report(KonErrorCode.E_SCHEMA_NAME_FQN, spanOf(fqnProperty), "type entry has both 'name' and 'fqn'")
            return
        }
        when {
            name != null -> {
                if (!isSimpleIdentifier(name)) {
                    report(KonErrorCode.E_SCHEMA_INVALID, spanOf(nameProperty), "type name '$name' must be a single identifier")
                    return
                }
                val span = spanOf(nameProperty)
                if (enclosingScope != null) {
                    // Inside the lambda, this is the newly opened TypeScope, so nested fields and
                    // types attach to that type.
                    enclosingScope.type(name, kdoc, span) { walkEntryBody(this, entry) }
                } else {
                    builder.type(name, kdoc, span) { walkEntryBody(this, entry) }
                }
            }
            fqn != null -> {
                if (!isDottedPath(fqn)) {
                    report(KonErrorCode.E_SCHEMA_INVALID, spanOf(fqnProperty), "extension target '$fqn' must be a dot-separated path")
                    return
                }
                // An fqn entry goes to builder.extend even when it is nested, so the enclosing
                // scope plays no part here.
                builder.extend(fqn, kdoc, spanOf(fqnProperty)) { walkEntryBody(this, entry) }
            }
            else -> report(KonErrorCode.E_SCHEMA_NAME_FQN, entrySpan(entry), "type entry has neither 'name' nor 'fqn'")
        }
    }

    private fun walkEntryBody(scope: TypeScope, entry: KonObject) {
        // Properties are visited in order, so a repeated fields or type property is walked each
        // time, and every other property, including name and fqn, is ignored.
        for (member in entry.properties) {
            when (member.name) {
                "fields" -> walkFieldEntries(scope, member)
                "type" -> walkTypeEntries(member, scope)
                else -> {}
            }
        }
    }

    private fun walkFieldEntries(scope: TypeScope, fieldsProperty: KonProperty) {
        val entries = entryObjectsOf(fieldsProperty) ?: return
        entries.forEachIndexed { index, fieldEntry ->
            // As with `type`, the leading kdoc of a `fields` property documents
            // its FIRST entry only; later entries carry their own kdoc or none.
            val entryKdoc = fieldEntry.kdoc ?: if (index == 0) fieldsProperty.kdoc else null
            walkFieldEntry(scope, fieldEntry, entryKdoc)
        }
    }

    private fun walkFieldEntry(scope: TypeScope, entry: KonObject, kdoc: String?) {
        val nameProperty = requiredStringProperty(entry, "name")
        val typeProperty = requiredStringProperty(entry, "type")
        // Both lookups run before this check, so a field entry that lacks both name and type gets
        // two diagnostics.
        if (nameProperty == null || typeProperty == null) return
        // The casts hold because requiredStringProperty returns a property only when its value is
        // a KonString.
        val fieldName = (nameProperty.value as KonString).value
        val typeReference = (typeProperty.value as KonString).value
        scope.field(fieldName, typeReference, kdoc, spanOf(nameProperty))
    }

    // Accepts a bare entry object or a list of entry objects; any non-object
    // element is invalid structure.
    private fun entryObjectsOf(property: KonProperty): List<KonObject>? {
        // A single object is wrapped as a one-element list, so both schema forms go down the same
        // path.
        val elements = when (val value = property.value) {
            is KonList -> value.elements
            is KonObject -> listOf(value)
            else -> {
                report(KonErrorCode.E_SCHEMA_INVALID, spanOf(property), "'${property.name}' must be a list of entry objects")
                return null
            }
        }
        // One bad element rejects the whole list: for a list holding an object and then "x", no
        // entry is walked.
        if (elements.any { it !is KonObject }) {
            report(KonErrorCode.E_SCHEMA_INVALID, spanOf(property), "'${property.name}' must be a list of entry objects")
            return null
        }
        // Every element was checked above, so this only narrows the element type.
        return elements.filterIsInstance<KonObject>()
    }

    private fun optionalStringOf(property: KonProperty?): String? {
        if (property == null) return null
        val value = property.value
        if (value is KonString) return value.value
        // An explicit null counts as absent and is not reported.
        if (value !is KonNull) {
            report(KonErrorCode.E_SCHEMA_INVALID, spanOf(property), "'${property.name}' must be a string")
        }
        return null
    }

    private fun requiredStringProperty(entry: KonObject, name: String): KonProperty? {
        val property = entry.property(name)
        if (property != null && property.value is KonString) return property
        // A missing property has no span of its own, so the entry's first property or the fallback
        // position is used.
        val span = property?.span ?: entrySpan(entry)
        report(KonErrorCode.E_SCHEMA_INVALID, span, "field entry requires a string '$name'")
        return null
    }

    private fun entrySpan(entry: KonObject): KonSpan = entry.properties.firstOrNull()?.span ?: fallbackSpan

    private fun spanOf(property: KonProperty?): KonSpan = property?.span ?: fallbackSpan

    private fun report(code: KonErrorCode, span: KonSpan, message: String) {
        diagnostics.add(KonDiagnostic(Severity.ERROR, code, span, message))
    }
}
