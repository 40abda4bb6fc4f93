package kon.tooling

import kon.Kon
import kon.KonParseResult
import kon.lexer.Lexer
import kon.lexer.Token
import kon.model.KonDocument
import kon.model.KonObject
import kon.model.isEquivalentTo
import kon.schema.KonSchemaReference
import kon.schema.KonSchemaSet
import kon.schema.MetaSchema
import kon.schema.ResolvedSchemaType
import kon.schema.schemaReferences
import kon.tree.CstFile
import kon.validate.isTopLevel
import kon.validate.resolveInstanceType
import kon.write.renderIdentifier
import kon.write.renderTypeName

/**
 * A source text prepared for editing: hover, completion and canonical formatting.
 *
 * It keeps enough syntax to recognise a declared type and the schema references even when the
 * document does not parse.
 */
class KonEditorDocument internal constructor(
    val text: String,
    val sourceName: String,
) {
    companion object {
        val schemaLanguage: KonSchemaSet
            get() = MetaSchema.set
    }

    val parsed: KonParseResult by lazy { Kon.parse(text, sourceName) }

    val references: List<KonSchemaReference> by lazy {
        // This falls back to scanning the raw text when parsing fails.
        parsed.document?.schemaReferences ?: schemaReferences(text, sourceName).first
    }

    private val regions by lazy {
        buildList {
            Lexer(text, sourceName) { token, start, end -> add(Region(token, start, end)) }.lex()
        }
    }

    /**
     * Only regions carrying a token feed the tree.
     */
    private val syntax: CstFile by lazy { editorTree(regions.mapNotNull(Region::token)) }

    val hasSchemaRoot: Boolean
        get() {
            // A parsed document counts only with exactly one root object named Schema, in any
            // case.
            parsed.document?.let { document ->
                return (document.roots.singleOrNull() as? KonObject)?.typeName.equals("Schema", ignoreCase = true)
            }
            // Without a parsed document, look at the first meaningful token instead.
            val first = regions.asSequence().mapNotNull(Region::token)
                .firstOrNull { it !is Token.Nl && it !is Token.KDoc }
            return (first as? Token.Identifier)?.name.equals("Schema", ignoreCase = true)
        }

    fun hover(offset: Int, schema: KonSchemaSet?): KonEditorHover? {
        // The end is exclusive, so a cursor just past a token does not hover it.
        val region = regions.firstOrNull { offset in it.start..<it.end } ?: return null
        val name = region.token as? Token.Identifier ?: return null
        return when (val site = findName(syntax, name.span, schema?.index)) {
            is NameSite.Member -> {
                val field = site.field
                val detail = field?.let { "${renderIdentifier(it.name)}: ${render(it.type)}" }
                val documentation = documentation(site.node.kdoc, field?.kdoc)
                (detail ?: documentation)?.let {
                    KonEditorHover(detail, documentation, region.start, region.end)
                }
            }
            is NameSite.Construction -> {
                val detail = site.type?.fqn
                val documentation = documentation(site.node.kdoc, site.type?.kdoc)
                (detail ?: documentation)?.let {
                    KonEditorHover(detail, documentation, region.start, region.end)
                }
            }
            null -> null
        }
    }

    fun complete(offset: Int, schema: KonSchemaSet): List<KonEditorCompletion> {
        val range = completionRange(offset) ?: return emptyList()
        // Backticks are dropped so a quoted identifier is matched by its bare name.
        val fragment = text.substring(range.first, offset).replace("`", "")
        // Completion parses a synthetic document: the tokens before the completion range, then a
        // placeholder identifier at EDITOR_SPAN and an empty brace pair. This keeps an unfinished
        // document parseable, and findName then classifies the placeholder's position.
        val prefix = regions.asSequence().takeWhile { it.end <= range.first }.mapNotNull(Region::token)
            .toList() + Token.Identifier("_", false, EDITOR_SPAN, false) +
            punctuation(Token.Punctuation.Kind.LBRACE) + punctuation(
            Token.Punctuation.Kind.RBRACE
        )
        return when (val site = findName(editorTree(prefix), EDITOR_SPAN, schema.index)) {
            is NameSite.Member -> site.owner?.fields.orEmpty().filter { it.name.startsWith(fragment, true) }.map {
                KonEditorCompletion(
                    it.name,
                    renderIdentifier(it.name),
                    render(it.type),
                    documentation(it.kdoc),
                    range.first,
                    range.second,
                    false
                )
            }
            is NameSite.Construction -> {
                val referencedType = site.expected
                // An expected type that is not a schema type admits no construction, so nothing is
                // offered.
                if (referencedType != null && referencedType !is ResolvedSchemaType) return emptyList()
                schema.index.entries.mapNotNull { candidate ->
                    if (site.root && !candidate.isTopLevel) return@mapNotNull null
                    if (referencedType != null && candidate !== (referencedType as ResolvedSchemaType).entry) {
                        return@mapNotNull null
                    }
                    val importable =
                        !fragment.contains('.') && resolveInstanceType(
                            schema.index,
                            candidate.simpleName,
                            site.enclosing?.fqn
                        ) === candidate
                    // The short name is offered only when the fragment has no dot and the name
                    // resolves back to this same candidate from the enclosing type. Otherwise the
                    // fully qualified name is inserted.
                    val insertion = if (importable && candidate.simpleName.startsWith(fragment, true)) {
                        candidate.simpleName
                    } else {
                        candidate.fqn
                    }
                    insertion.takeIf { it.startsWith(fragment, true) }?.let {
                        KonEditorCompletion(
                            it,
                            renderTypeName(it),
                            candidate.fqn,
                            documentation(candidate.kdoc),
                            range.first,
                            range.second,
                            true
                        )
                    }
                }
            }
            null -> emptyList()
        }
    }

    /** Compilable and semantically unchanged. Unknown/non-compilable schemas are withheld. */
    fun canonicalText(schema: KonSchemaSet?): String? {
        val source = parsed.document?.takeIf { parsed.isValid } ?: return null
        val document = validate(source, schema) ?: return null
        val attachments = attachedKDocs(syntax)
        // The validated document is tried first, then the source; distinct avoids canonicalizing
        // the same one twice. A result is kept only if it reparses, revalidates to an equivalent
        // document and keeps every KDoc attached where it was.
        return listOf(document, source).distinct().firstNotNullOfOrNull { candidate ->
            val canonical = try {
                Kon.canonicalize(candidate)
            } catch (e: IllegalArgumentException) {
                // A candidate the canonicalizer rejects is skipped in favour of the next one.
                return@firstNotNullOfOrNull null
            }
            val formatted = KonEditorDocument(canonical, sourceName)
            canonical.takeIf {
                formatted.parsed.document?.takeIf { formatted.parsed.isValid }?.let { validate(it, schema) }
                    ?.let { document.isEquivalentTo(it) } == true && attachments == attachedKDocs(formatted.syntax)
            }
        }
    }

    private fun validate(document: KonDocument, schema: KonSchemaSet?): KonDocument? {
        // Without a schema the parsed document is accepted as is.
        if (schema == null) return document
        val validation = schema.validateDocument(document, sourceName)
        return validation.document?.takeIf { validation.isValid }
    }

    private fun completionRange(offset: Int): Pair<Int, Int>? {
        if (offset !in 0..text.length) return null
        // Both ends are inclusive, so a cursor just past a name still completes it. The range then
        // widens over neighbouring regions that joinsPath links into one path.
        regions.indexOfFirst { it.end >= offset && it.isNamePart && it.start <= offset }
            .takeIf { it != -1 }?.let {
            var start = it
            var end = it
            while (start > 0 && joinsPath(regions[start - 1], regions[start])) start--
            while (end < regions.lastIndex && joinsPath(regions[end], regions[end + 1])) end++
            return regions[start].start to regions[end].end
        }
        // Inside a non-whitespace token, or right after one that is not a completion boundary and
        // does not end a line, nothing is completed.
        regions.firstOrNull { offset in it.start + 1..it.end }?.let { region ->
            if (!region.isWhitespace(text)) {
                val punctuation = region.token as? Token.Punctuation
                if (offset < region.end || punctuation?.kind !in completionBoundaries && !region.endsWithNewline(text)) {
                    return null
                }
            }
        }
        // Otherwise the completion inserts at the cursor with an empty range.
        return offset to offset
    }
}
