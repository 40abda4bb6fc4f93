/*
 * Walks a parsed instance tree against schema types, collecting error diagnostics instead of
 * stopping. It returns a tree in which constructions and untyped blocks carry their resolved fully
 * qualified type names. validateRoot checks the root, then validateObject matches properties to
 * fields and dispatches each value through validatePropertyValue to block, list, construction or
 * assignability checks. Subtrees that did not change are returned as the same instance, so callers
 * detect rewrites with !==. Diagnostics accumulate across every call on one validator.
 */
package kon.validate

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.model.KonList
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonValue
import kon.schema.ListOf
import kon.schema.Nullable
import kon.schema.ResolvedListOf
import kon.schema.ResolvedNullable
import kon.schema.ResolvedSchemaType
import kon.schema.ResolvedType
import kon.schema.SchemaFieldEntry
import kon.schema.SchemaTypeEntry
import kon.schema.SchemaTypeIndex

internal class InstanceValidator(
    private val schemaIndex: SchemaTypeIndex,
    sourceName: String
) {
    /**
     * Used for root and missing-field errors, and for any property that has no span of its own.
     */
    private val neutralSpan = KonSpan(sourceName, 1, 1)
    /**
     * Read by validateDocument after all roots have been validated.
     */
    val diagnostics = mutableListOf<KonDiagnostic>()

    /**
     * On a root that is untyped, unresolvable or not top-level, this returns the root unchanged
     * with exactly one diagnostic.
     */
    fun validateRoot(root: KonValue): KonValue {
        if (root !is KonObject || root.typeName == null) {
            report(KonErrorCode.E_ROOT_TYPE, neutralSpan, "root is not a typed construction")
            return root
        }

        // With a null scope, only the name exactly as written is looked up, so a simple root name
        // must be a plain top-level name.
        val entry = schemaIndex.resolveInstanceType(root.typeName, null)
        if (entry == null) {
            report(KonErrorCode.E_UNKNOWN_TYPE, neutralSpan, "path '${root.typeName}' does not resolve to a visible type")
            return root
        }

        if (!isTopLevel(entry)) {
            report(KonErrorCode.E_ROOT_TYPE, neutralSpan, "root type '${entry.fqn}' is not a top-level type of the schema set")
            return root
        }

        // The copy replaces the written name with the canonical fqn, for example "Config" with its
        // full dotted name.
        return validateObject(root, entry).copy(typeName = entry.fqn)
    }

    /**
     * Unknown properties are reported but kept in place. A property repeated under the same name
     * is validated each time and recorded once in presentFields.
     */
    private fun validateObject(value: KonObject, entry: SchemaTypeEntry): KonObject {
        val presentFields = mutableSetOf<String>()
        var changed = false
        val upgradedProperties = mutableListOf<KonProperty>()

        for (property in value.properties) {
            val field = entry.fields.find { it.name == property.name }
            if (field == null) {
                report(
                    KonErrorCode.E_UNKNOWN_PROPERTY,
                    property.span ?: neutralSpan,
                    "property '${property.name}' is not declared in type '${entry.fqn}'",
                )
                upgradedProperties.add(property)
            } else {
                presentFields.add(field.name)
                val upgradedValue = validatePropertyValue(property, field, entry)
                // Identity comparison: only a child rewritten further down forces this object to
                // be copied.
                if (upgradedValue !== property.value) {
                    changed = true
                    upgradedProperties.add(property.copy(value = upgradedValue))
                } else {
                    upgradedProperties.add(property)
                }
            }
        }

        // Nullable and list fields may be omitted. Every other absent field gets one
        // E_MISSING_FIELD diagnostic.
        for (field in entry.fields) {
            if (field.name in presentFields) continue
            if (field.type is Nullable) continue
            if (field.type is ListOf) continue
            report(KonErrorCode.E_MISSING_FIELD, neutralSpan, "field '${field.name}' is missing")
        }

        // Returning the same instance lets the caller's !== check see that nothing changed.
        return if (changed) value.copy(properties = upgradedProperties) else value
    }

    private fun validatePropertyValue(
        property: KonProperty,
        field: SchemaFieldEntry,
        entry: SchemaTypeEntry
    ): KonValue {
        val value = property.value
        // If the field's declared type does not resolve, the value is kept without any diagnostic
        // here. Only one Nullable layer is stripped for the shape checks below.
        val target = resolveFieldRef(field, entry) ?: return value
        val effectiveTarget = unwrapNullable(target)

        if (value is KonList) {
            // a non-empty list made only of untyped blocks is a block member written more than once;
            // only a list field accepts it
            val accumulatedBlocks = value.elements.isNotEmpty() &&
                value.elements.all { it is KonObject && it.typeName == null }
            // For example, two untyped blocks under a field of schema type give
            // E_DUPLICATE_PROPERTY, while under a builtin field they give E_BLOCK_NOT_ALLOWED.
            if (accumulatedBlocks && effectiveTarget !is ResolvedListOf) {
                if (effectiveTarget is ResolvedSchemaType) {
                    report(KonErrorCode.E_DUPLICATE_PROPERTY, property.span ?: neutralSpan,
                        "property '${property.name}' allows a single value")
                } else {
                    reportBlockNotAllowed(property, target)
                }
                return value
            }
            // A list written for a field that is not a list goes straight to the assignability
            // check.
            if (effectiveTarget !is ResolvedListOf) {
                return keepIfAssignable(value, target, property)
            }
            // The element type is passed still wrapped; validateElement unwraps it only for
            // untyped blocks.
            return validateListElements(property, value, effectiveTarget.element, target, entry)
        }

        if (value is KonObject && value.typeName == null) {
            return validateBlockBody(property, value, effectiveTarget, target)
        }

        if (value is KonObject) {
            return validateConstruction(value, entry, target, property)
        }

        return keepIfAssignable(value, target, property)
    }

    /**
     * A block is typed as the field's schema type. A block written once for a list-of-schema-type
     * field is wrapped into a one-element list. Any other target is reported and the block kept.
     */
    private fun validateBlockBody(
        property: KonProperty,
        block: KonObject,
        effectiveTarget: ResolvedType,
        fullTarget: ResolvedType
    ): KonValue {
        if (effectiveTarget is ResolvedSchemaType) {
            return validateObject(block, effectiveTarget.entry).copy(typeName = effectiveTarget.entry.fqn)
        }
        if (effectiveTarget is ResolvedListOf) {
            val elementTarget = unwrapNullable(effectiveTarget.element)
            if (elementTarget is ResolvedSchemaType) {
                return KonList(listOf(
                    validateObject(block, elementTarget.entry).copy(typeName = elementTarget.entry.fqn)
                ))
            }
        }
        reportBlockNotAllowed(property, fullTarget)
        return block
    }

    private fun validateListElements(
        property: KonProperty,
        list: KonList,
        elementTarget: ResolvedType,
        fullTarget: ResolvedType,
        enclosingEntry: SchemaTypeEntry
    ): KonValue {
        // The list is rebuilt only if at least one element came back as a different instance.
        val upgradedElements = mutableListOf<KonValue>()
        var changed = false
        for (element in list.elements) {
            val upgraded = validateElement(property, element, elementTarget, fullTarget, enclosingEntry)
            if (upgraded !== element) {
                changed = true
            }
            upgradedElements.add(upgraded)
        }
        return if (changed) KonList(upgradedElements) else list
    }

    private fun validateElement(
        property: KonProperty,
        element: KonValue,
        elementTarget: ResolvedType,
        fullTarget: ResolvedType,
        enclosingEntry: SchemaTypeEntry
    ): KonValue {
        if (element is KonObject && element.typeName == null) {
            val inner = unwrapNullable(elementTarget)
            if (inner is ResolvedSchemaType) {
                // An untyped element takes the element's schema type, unwrapped from one nullable
                // layer.
                return validateObject(element, inner.entry).copy(typeName = inner.entry.fqn)
            }
            reportBlockNotAllowed(property, fullTarget)
            return element
        }

        if (element is KonObject) {
            // A typed element resolves its name relative to the type that declares the field, not
            // relative to the element type.
            return validateConstruction(element, enclosingEntry, elementTarget, property)
        }

        return keepIfAssignable(element, elementTarget, property)
    }

    private fun validateConstruction(
        construction: KonObject,
        enclosingEntry: SchemaTypeEntry,
        expectedTarget: ResolvedType,
        property: KonProperty
    ): KonValue {
        // A missing name returns the object as is; callers only route typed objects here.
        val constructionName = construction.typeName ?: return construction
        // Inside a field declared by "a.Outer", the name "Inner" tries "a.Outer.Inner", then
        // "a.Inner", then "Inner".
        val resolved = schemaIndex.resolveInstanceType(constructionName, enclosingEntry.fqn)
        if (resolved == null) {
            report(
                KonErrorCode.E_UNKNOWN_TYPE,
                property.span ?: neutralSpan,
                "path '$constructionName' does not resolve to a visible type",
            )
            return construction
        }
        val canonicalized = validateObject(construction, resolved).copy(typeName = resolved.fqn)
        // Assignability is checked on the canonicalized object, so a failed check still returns
        // that rewritten object along with a diagnostic.
        return keepIfAssignable(canonicalized, expectedTarget, property)
    }

    private fun keepIfAssignable(value: KonValue, target: ResolvedType, property: KonProperty): KonValue {
        // On success, the returned value is result.upgraded, which may differ from the input. On
        // failure, the input is kept and the result's own code and message are reported.
        return when (val result = checkAssignability(value, target)) {
            is Assignable -> result.upgraded
            is NotAssignable -> {
                report(result.code, property.span ?: neutralSpan, result.message)
                value
            }
        }
    }

    private fun resolveFieldRef(field: SchemaFieldEntry, declaringEntry: SchemaTypeEntry): ResolvedType? {
        return schemaIndex.resolveFieldRef(field.type, declaringEntry)
    }

    /**
     * Strips a single layer only, so a nested nullable keeps its inner wrapper.
     */
    private fun unwrapNullable(target: ResolvedType): ResolvedType {
        return if (target is ResolvedNullable) target.inner else target
    }

    private fun reportBlockNotAllowed(property: KonProperty, fullTarget: ResolvedType) {
        report(
            KonErrorCode.E_BLOCK_NOT_ALLOWED,
            property.span ?: neutralSpan,
            "block member '${property.name}' is not allowed on a '${renderType(fullTarget)}' field",
        )
    }

    private fun report(code: KonErrorCode, span: KonSpan, message: String) {
        // Every diagnostic from this validator has ERROR severity.
        diagnostics.add(KonDiagnostic(Severity.ERROR, code, span, message))
    }
}
