package kon.eval

import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.lexer.StringPart
import kon.model.KonBoolean
import kon.model.KonChar
import kon.model.KonDouble
import kon.model.KonFloat
import kon.model.KonInt
import kon.model.KonLong
import kon.model.KonObject
import kon.model.KonString
import kon.model.KonValue
import kon.write.floatingText

/**
 * String template resolution.
 *
 * Templates address the properties visible in [scope], searching the
 * enclosing scopes outward. A simple path like `$role` resolves to a property;
 * a dotted path (`${instance.url}`) resolves the first segment and then walks
 * the subsequent segments through nested objects. The final referenced value
 * must be a primitive or character and is inserted using its text rendering.
 * Properties become visible only as they are evaluated, so only earlier
 * siblings resolve. An unresolved template is kept in its source form.
 */
internal fun resolveStringParts(
    parts: List<StringPart>,
    scope: EvalScope,
    stringSpan: KonSpan,
    report: (KonSpan, KonErrorCode, String) -> Unit,
): String {
    val builder = StringBuilder()
    for (part in parts) {
        when (part) {
            is StringPart.Text -> builder.append(part.text)
            is StringPart.Template -> {
                val resolved = resolveTemplate(part.segments, scope, stringSpan, report)
                // An unresolved template is written back as `$x` or `${a.b}`, so the result still
                // shows the reference.
                builder.append(resolved ?: part.segments.templateSourceForm())
            }
        }
    }
    return builder.toString()
}

private fun resolveTemplate(
    segments: List<String>,
    scope: EvalScope,
    stringSpan: KonSpan,
    report: (KonSpan, KonErrorCode, String) -> Unit,
): String? {
    val referenced = segments.templateSourceForm()
    // Only the first segment searches outward; the nearest scope holding the name wins and shadows
    // outer ones.
    var value = lookupInScopes(segments[0], scope) ?: run {
        report(
            stringSpan,
            KonErrorCode.E_UNRESOLVED_TEMPLATE,
            "template $referenced cannot be resolved",
        )
        return null
    }
    for (segmentIndex in 1 until segments.size) {
        val container = value
        // For `${a.b}` with `a` holding a number, the report names 'a'.
        if (container !is KonObject) {
            report(
                stringSpan,
                KonErrorCode.E_TEMPLATE_PATH,
                "'${segments[segmentIndex - 1]}' must address an object value",
            )
            return null
        }
        // Later segments look only in the object's own properties, never in enclosing scopes.
        value = container.properties.firstOrNull { it.name == segments[segmentIndex] }?.value
            ?: run {
                report(
                    stringSpan,
                    KonErrorCode.E_UNRESOLVED_TEMPLATE,
                    "template $referenced cannot be resolved",
                )
                return null
            }
    }
    // Objects, lists and null render as null: reported here and left in source form by the caller.
    val rendered = value.renderPrimitive()
    if (rendered == null) {
        report(
            stringSpan,
            KonErrorCode.E_TEMPLATE_NOT_PRIMITIVE,
            "template $referenced must address a primitive value",
        )
    }
    return rendered
}

private fun lookupInScopes(name: String, scope: EvalScope): KonValue? {
    var current: EvalScope? = scope
    while (current != null) {
        // The first match within a scope wins, since duplicates are never added to a scope's list.
        current.properties.firstOrNull { it.name == name }?.value?.let { return it }
        current = current.parent
    }
    return null
}

/** The text rendering of a primitive value, or null for non-primitives. */
private fun KonValue.renderPrimitive(): String? = when (this) {
    is KonString -> value
    is KonChar -> renderScalar(codePoint)
    is KonBoolean -> if (value) "true" else "false"
    is KonInt -> value.toString()
    is KonLong -> value.toString()
    is KonFloat -> floatingText(value.toDouble(), single = true)
    is KonDouble -> floatingText(value, single = false)
    else -> null
}

/** Encodes a code point as a string, using a surrogate pair above the BMP. */
private fun renderScalar(codePoint: Int): String {
    // Code points in the BMP fit in one UTF-16 unit.
    if (codePoint < 0x10000) return codePoint.toChar().toString()
    // Example: U+1F600 gives offset 0xF600, so the high unit is 0xD800 + 0x3D = 0xD83D and the low
    // unit is 0xDC00 + 0x200 = 0xDE00.
    val offset = codePoint - 0x10000
    val builder = StringBuilder()
    builder.append(('\uD800' + offset / 0x400))
    builder.append(('\uDC00' + offset % 0x400))
    return builder.toString()
}

/** Reconstructs the `$x` / `${a.b}` source form of a template for diagnostics. */
private fun List<String>.templateSourceForm(): String {
    val joined = joinToString(".")
    return buildString {
        append('$')
        if (size == 1) append(joined) else append("{$joined}")
    }
}
