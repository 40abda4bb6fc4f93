/*
 * Turns a parsed CST into a KonDocument by walking it top-down and reporting problems through the
 * report callback rather than stopping. evaluateDocument sends each root through
 * evaluateConstruction, which builds the type name and hands the body to evaluateMembers. Each
 * member value goes through evaluateValue and evaluateLiteral, and nested constructions and blocks
 * recurse with the current scope as their parent. Each level's properties list is both its result
 * and the live list inside its EvalScope, so a string template sees only the siblings added before
 * it.
 */
package kon.eval

import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.lexer.Token
import kon.model.KonBoolean
import kon.model.KonChar
import kon.model.KonDocument
import kon.model.KonDouble
import kon.model.KonFloat
import kon.model.KonInt
import kon.model.KonList
import kon.model.KonLong
import kon.model.KonNull
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonString
import kon.model.KonValue
import kon.tree.CstBlockMember
import kon.tree.CstConstruction
import kon.tree.CstFile
import kon.tree.CstListLiteral
import kon.tree.CstLiteralValue
import kon.tree.CstObjectLiteral
import kon.tree.CstProperty
import kon.tree.CstValue

/**
 * Evaluates the CST into a KON document: every object construction becomes a
 * [KonObject], its properties are evaluated in source order, and string
 * templates resolve against the properties already evaluated in the enclosing
 * objects.
 *
 * A property whose name is already defined at the same level, and a block whose
 * name is taken by a value that is neither a list nor an earlier block, are
 * reported as `E_DUPLICATE_PROPERTY`.
 */
internal fun evaluateDocument(
    file: CstFile,
    report: (KonSpan, KonErrorCode, String) -> Unit,
): KonDocument {
    // Roots get no parent scope, so templates in a root can resolve only against that root's own
    // earlier properties.
    val roots = file.roots.map { evaluateConstruction(it, parentScope = null, report) }
    return KonDocument(roots)
}

private fun evaluateConstruction(
    construction: CstConstruction,
    parentScope: EvalScope?,
    report: (KonSpan, KonErrorCode, String) -> Unit,
): KonObject {
    // Path segments are joined with dots, so a path of a and b gives the type "a.b".
    val type = construction.path.joinToString(".") { it.name }
    val properties = evaluateMembers(construction.body, parentScope, report)
    return KonObject(type, properties, construction.kdoc)
}

private fun evaluateMembers(
    body: CstObjectLiteral,
    parentScope: EvalScope?,
    report: (KonSpan, KonErrorCode, String) -> Unit,
): List<KonProperty> {
    val properties = ArrayList<KonProperty>()
    // The scope wraps the same mutable list that is filled below, so each property added becomes
    // visible to later members and to everything nested under them.
    val scope = EvalScope(parentScope, properties)
    // Blocks of the same name at one level collect into a shorthand list.
    // Tracked so a later duplicate block can extend the list.
    val blockNames = mutableSetOf<String>()

    for (member in body.members) {
        when (member) {
            is CstProperty -> {
                // The value is evaluated before the duplicate check, so its templates are still
                // resolved and their errors reported even when the property is then dropped in
                // favour of the first definition.
                val value = evaluateValue(member.value, scope, report)
                if (properties.any { it.name == member.name }) {
                    reportDuplicate(member.nameSpan, member.name, report)
                } else {
                    properties += KonProperty(member.name, value, member.kdoc, member.nameSpan)
                }
            }

            is CstBlockMember -> {
                // The block's body resolves templates with this level's scope as its parent, and
                // the object gets no type name.
                val blockValue = KonObject(
                    typeName = null,
                    properties = evaluateMembers(member.body, scope, report),
                    kdoc = member.kdoc,
                )
                // A first block x adds the property x. A second block x turns it into a list of
                // both objects, and a third appends to that list. A block whose name is held by a
                // list property from a plain property is also appended.
                val index = properties.indexOfFirst { it.name == member.name }
                if (index < 0) {
                    properties += KonProperty(member.name, blockValue, member.kdoc, member.nameSpan)
                    blockNames += member.name
                } else {
                    val existing = properties[index]
                    val current = existing.value
                    val combined = when {
                        current is KonList -> KonList(current.elements + blockValue)
                        member.name in blockNames -> KonList(listOf(current, blockValue))
                        else -> {
                            reportDuplicate(member.nameSpan, member.name, report)
                            // Skips to the next member and leaves the existing property as it was.
                            continue
                        }
                    }
                    // Only the value changes; the name, kdoc and span stay those of the first
                    // definition.
                    properties[index] = existing.copy(value = combined)
                }
            }
        }
    }
    return properties
}

private fun evaluateValue(
    value: CstValue,
    scope: EvalScope,
    report: (KonSpan, KonErrorCode, String) -> Unit,
): KonValue = when (value) {
    is CstLiteralValue -> evaluateLiteral(value.token, scope, report)
    is CstListLiteral -> KonList(value.elements.map { evaluateValue(it, scope, report) })
    is CstConstruction -> evaluateConstruction(value, parentScope = scope, report)
}

private fun evaluateLiteral(
    token: Token,
    scope: EvalScope,
    report: (KonSpan, KonErrorCode, String) -> Unit,
): KonValue = when (token) {
    is Token.IntLiteral -> if (token.isLong) {
        KonLong(token.value)
    } else {
        KonInt(value = token.value.toInt(), unsuffixed = token.unsuffixed)
    }
    is Token.FloatLiteral -> KonFloat(token.value)
    is Token.DoubleLiteral -> KonDouble(token.value)
    is Token.CharLiteral -> KonChar(token.codePoint)
    is Token.BooleanLiteral -> KonBoolean(token.value)
    is Token.NullLiteral -> KonNull
    is Token.StringLiteral -> KonString(
        resolveStringParts(token.parts, scope, token.span, report),
    )
    else -> error("non-literal token in value position")
}

private fun reportDuplicate(
    nameSpan: KonSpan,
    name: String,
    report: (KonSpan, KonErrorCode, String) -> Unit,
) {
    report(nameSpan, KonErrorCode.E_DUPLICATE_PROPERTY, "property '$name' is already defined")
}
