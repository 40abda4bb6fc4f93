package kon.json

import kon.diagnostics.KonDiagnostic
import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.model.KonBoolean
import kon.model.KonChar
import kon.model.KonFloat
import kon.model.KonList
import kon.model.KonNull
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonString
import kon.model.KonValue
import kon.schema.BuiltinType
import kon.schema.ListOf
import kon.schema.Named
import kon.schema.Nullable
import kon.schema.ResolvedBuiltin
import kon.schema.ResolvedListOf
import kon.schema.ResolvedNullable
import kon.schema.ResolvedSchemaType
import kon.schema.ResolvedType
import kon.schema.SchemaFieldEntry
import kon.schema.SchemaTypeEntry
import kon.schema.SchemaTypeIndex
import kon.schema.TypeRef
import kon.schema.builtinTypeFor
import kon.validate.Assignable
import kon.validate.NotAssignable
import kon.validate.checkAssignability
import kon.validate.isTopLevel
import kon.validate.resolveInstanceType

/**
 * Reconstructs the KON value model from a parsed JSON tree within a schema
 * set.
 *
 * A property whose name is not declared in the target type is reported but
 * kept with its schema-less value; all problems are collected in
 * [diagnostics].
 */
internal class JsonToKonReader(
    private val schemaIndex: SchemaTypeIndex,
    private val sourceName: String,
) {

    val diagnostics = mutableListOf<KonDiagnostic>()

    private val neutralSpan = KonSpan(sourceName = sourceName, line = 1, column = 1)

    /** @return the root object node, or null when a diagnostic blocks it. */
    fun readRoot(json: JsonValue, rootType: String): KonValue? {
        // A null enclosing type resolves the root name from the top of the schema set rather than
        // relative to any declaring type.
        val entry = schemaIndex.resolveInstanceType(rootType, enclosingFqn = null)
        if (entry == null) {
            report(
                KonErrorCode.E_UNKNOWN_TYPE,
                neutralSpan,
                "path '$rootType' does not resolve to a visible type",
            )
            return null
        }
        if (!isTopLevel(entry)) {
            report(
                KonErrorCode.E_ROOT_TYPE,
                neutralSpan,
                "root type '${entry.fqn}' is not a top-level type of the schema set",
            )
            return null
        }
        // The type checks run before the shape check, so an unknown or nested root type is
        // reported even when the JSON root is not an object. Each failure returns null and never
        // yields a partial tree.
        if (json !is JsonObject) {
            report(
                KonErrorCode.E_ROOT_TYPE,
                neutralSpan,
                "the JSON root must be an object for root type '${entry.fqn}'",
            )
            return null
        }
        return reconstructObject(json, entry)
    }

    // Reconstructs one object node against a resolved instance type.
    private fun reconstructObject(objectValue: JsonObject, entry: SchemaTypeEntry): KonObject {
        val properties = mutableListOf<KonProperty>()
        // Only records presence. A key that occurs twice in the JSON object adds two properties,
        // but the missing-field pass below sees it once.
        val presentFields = mutableSetOf<String>()
        for (member in objectValue.entries) {
            // Linear lookup by name; the first field declared with that name wins.
            val field = entry.fields.firstOrNull { it.name == member.key }
            if (field == null) {
                // An undeclared property is reported, but its value is
                // preserved schema-less.
                report(
                    KonErrorCode.E_UNKNOWN_PROPERTY,
                    member.keySpan.toSpan(),
                    "property '${member.key}' is not declared in type '${entry.fqn}'",
                )
                properties += KonProperty(
                    member.key,
                    schemalessValue(member.value),
                    null,
                    member.keySpan.toSpan(),
                )
                continue
            }
            presentFields += field.name

            // Declared fields are converted against their resolved type; an
            // unresolvable field type falls back to the schema-less value.
            val target = resolveRef(field.type, entry)
            val value = if (target == null) {
                report(
                    KonErrorCode.E_UNKNOWN_TYPE,
                    member.keySpan.toSpan(),
                    "field type of '${field.name}' does not resolve to a visible type",
                )
                schemalessValue(member.value)
            } else {
                convertValue(member.value, target, member.keySpan)
            }
            properties += KonProperty(
                member.key,
                value,
                kdoc = null,
                span = member.keySpan.toSpan(),
            )
        }

        // A non-nullable, non-list field must be present in the JSON source.
        for (field in entry.fields) {
            // Nullable and list fields may be absent without a diagnostic. No property is added
            // for them; the object holds only the members the JSON had.
            if (field.name !in presentFields &&
                field.type !is Nullable &&
                field.type !is ListOf
            ) {
                report(
                    KonErrorCode.E_MISSING_FIELD,
                    neutralSpan,
                    "field '${field.name}' is missing",
                )
            }
        }
        return KonObject(typeName = entry.fqn, properties = properties)
    }

    // Resolves a field/element value against its target type: converts the
    // nested value when it matches the type's JSON shape, otherwise keeps a
    // schema-less value and lets assignability report the mismatch.
    private fun convertValue(
        json: JsonValue,
        target: ResolvedType,
        span: JsonPosition,
    ): KonValue = when (target) {
        is ResolvedNullable -> {
            // JSON null becomes KonNull only under a Nullable target. Under any other target it
            // goes through the shape rules and the assignability check.
            if (json is JsonNullValue) {
                KonNull
            } else {
                convertValue(json, target.inner, span)
            }
        }
        is ResolvedListOf -> convertList(json, target, span)
        is ResolvedSchemaType -> convertSchemaObject(json, target, span)
        is ResolvedBuiltin -> convertBuiltin(json, target, span)
    }

    // A list-typed property gets a KonList when the JSON source is an array;
    // each element is converted against the element type.
    private fun convertList(
        json: JsonValue,
        target: ResolvedListOf,
        span: JsonPosition,
    ): KonValue {
        if (json !is JsonArray) {
            return keepIfAssignable(schemalessValue(json), target, span)
        }
        // Elements reuse the property's key position, so an element's diagnostic points at the
        // key, not at the element.
        return KonList(json.elements.map { convertValue(it, target.element, span) })
    }

    // A schema-typed property gets a typed KonObject when the JSON source
    // is an object; other shapes go through the assignability check.
    private fun convertSchemaObject(
        json: JsonValue,
        target: ResolvedSchemaType,
        span: JsonPosition,
    ): KonValue {
        if (json !is JsonObject) {
            return keepIfAssignable(schemalessValue(json), target, span)
        }
        // Recurses once per nested object, so depth follows the JSON tree.
        return reconstructObject(json, target.entry)
    }

    // Built-in value types get their KON shape: numbers are read by shape,
    // a Char target accepts a string holding exactly one scalar.
    private fun convertBuiltin(
        json: JsonValue,
        target: ResolvedBuiltin,
        span: JsonPosition,
    ): KonValue {
        // Numbers are handled before any target-specific rule, so a number against a String or
        // Char target still goes through convertNumber.
        if (json is JsonNumber) {
            return convertNumber(json, target, span)
        }
        if (target.type == BuiltinType.CHAR && json is JsonString) {
            // Null when the string does not hold exactly one scalar; that string is then reported
            // and kept as a KonString.
            val codePoint = singleScalarOf(json.value)
            if (codePoint != null) {
                return KonChar(codePoint)
            }
            report(
                KonErrorCode.E_ASSIGNABILITY,
                span.toSpan(),
                "String value is not assignable to 'Char'",
            )
            return KonString(json.value)
        }
        return keepIfAssignable(schemalessValue(json), target, span)
    }

    // Number literals are read by their JSON shape: a fractional literal
    // against a Float target becomes a KonFloat directly, otherwise the
    // shape-derived value is checked for assignability. Integer literals
    // out of range stay String and report E_RANGE.
    private fun convertNumber(
        number: JsonNumber,
        target: ResolvedBuiltin,
        span: JsonPosition,
    ): KonValue {
        // Takes precedence over assignability: the text is parsed as Double and then narrowed to
        // Float, e.g. "1.5" becomes 1.5f.
        if (isFractionalShape(number.text) && target.type == BuiltinType.FLOAT) {
            return KonFloat(number.text.toDouble().toFloat())
        }
        val provisional = numberByShape(number)
        // Reported at the number's own position rather than the key's, and returned without any
        // assignability check.
        if (provisional is KonString) {
            report(KonErrorCode.E_RANGE, number.span.toSpan(), "integer literal is out of range")
            return provisional
        }
        return keepIfAssignable(provisional, target, span)
    }

    // Narrow-or-fallback policy: the provisionally typed value is upgraded to
    // a narrowed shape when the target type accepts it, and otherwise kept
    // with its derived shape while a diagnostic is reported.
    private fun keepIfAssignable(
        provisional: KonValue,
        target: ResolvedType,
        span: JsonPosition,
    ): KonValue = when (val result = checkAssignability(provisional, target)) {
        is Assignable -> result.upgraded
        is NotAssignable -> {
            // The code and message come from the assignability check. The unconverted value is
            // kept so the tree stays complete next to the error.
            report(result.code, span.toSpan(), result.message)
            provisional
        }
    }

    // Derives a value from the JSON shape alone: numbers split integer and
    // fractional shapes, and objects get no type name.
    private fun schemalessValue(json: JsonValue): KonValue = when (json) {
        is JsonObject -> KonObject(
            typeName = null,
            properties = json.entries.map { member ->
                KonProperty(
                    member.key,
                    schemalessValue(member.value),
                    kdoc = null,
                    span = member.keySpan.toSpan(),
                )
            },
        )
        is JsonArray -> KonList(json.elements.map(::schemalessValue))
        is JsonString -> KonString(json.value)
        is JsonNumber -> numberByShape(json)
        is JsonBoolean -> KonBoolean(json.value)
        is JsonNullValue -> KonNull
    }

    // Resolves a reference written in [declaringEntry] to the model
    // resolution shapes of the validation layer.
    private fun resolveRef(reference: TypeRef, declaringEntry: SchemaTypeEntry): ResolvedType? =
        when (reference) {
            is Nullable -> resolveRef(reference.inner, declaringEntry)?.let(::ResolvedNullable)
            is ListOf -> resolveRef(reference.element, declaringEntry)?.let(::ResolvedListOf)
            is Named -> resolveNamedRef(reference.name, declaringEntry)
        }

    private fun resolveNamedRef(name: String, declaringEntry: SchemaTypeEntry): ResolvedType? {
        // Only unqualified names can be builtins, so an unqualified builtin name takes precedence
        // over a schema type with the same name.
        if (!name.contains('.')) {
            builtinTypeFor(name)?.let { return ResolvedBuiltin(it) }
        }
        val entry = schemaIndex.resolveInstanceType(name, declaringEntry.fqn) ?: return null
        return ResolvedSchemaType(entry)
    }

    /**
     * Every diagnostic this reader produces has ERROR severity.
     */
    private fun report(code: KonErrorCode, span: KonSpan, message: String) {
        diagnostics += KonDiagnostic(
            severity = Severity.ERROR,
            code = code,
            span = span,
            message = message,
        )
    }

    private fun JsonPosition.toSpan(): KonSpan = KonSpan(
        sourceName = sourceName,
        line = line,
        column = column,
    )
}
