/*
 * Wraps one source text for editor features and works even when the text does not parse. The parse
 * result, the lexer regions (tokens with their offsets) and a syntax tree built from those tokens
 * are each computed lazily, at most once, and shared by the members. Hover and completion find the
 * region at a cursor and pass a tree to findName, which resolves it against the schema index.
 * Completion builds that tree from the tokens before the cursor plus synthetic tokens carrying
 * EDITOR_SPAN. canonicalText canonicalises the text, then reparses and revalidates the result
 * before returning it.
 */
package kon.tooling

import kon.Kon
import kon.KonParseResult
import kon.diagnostics.KonSpan
import kon.lexer.Lexer
import kon.lexer.Token
import kon.lexer.Token.Eof
import kon.lexer.Token.Punctuation
import kon.model.KonDocument
import kon.model.KonObject
import kon.model.isEquivalentTo
import kon.parser.parseTokens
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
class KonEditorDocument(
    val text: String,
    val sourceName: String,
) {
    companion object {
        /**
         * A new value is read from MetaSchema.set on each access; nothing is cached here.
         */
        val schemaLanguage: KonSchemaSet
            get() = MetaSchema.set
    }

    val parsed: KonParseResult by lazy { Kon.parse(text, sourceName) }

    /**
     * Uses the parsed document's references when there is one; otherwise it scans the raw text and
     * keeps the first element of the returned pair.
     */
    val references: List<KonSchemaReference> by lazy {
        parsed.document?.schemaReferences ?: schemaReferences(text, sourceName).first
    }

    /**
     * Keeps regions in lexer order with their start and end offsets; regions whose token is null
     * are dropped wherever tokens are needed.
     */
    private val regions by lazy {
        buildList {
            Lexer(text, sourceName) { token, start, end -> add(Region(token, start, end)) }.lex()
        }
    }

    /**
     * The tree comes from editorTree, which closes open braces and brackets first, so a half-typed
     * document still yields a tree.
     */
    private val syntax: CstFile by lazy { editorTree(regions.mapNotNull(Region::token)) }

    val hasSchemaRoot: Boolean
        get() {
            // With a parsed document, the result is true only for exactly one root that is an
            // object whose type name is Schema, in any case; two roots give false.
            parsed.document?.let { document ->
                return (document.roots.singleOrNull() as? KonObject)?.typeName.equals("Schema", ignoreCase = true)
            }
            // Without a parsed document, look at the first meaningful token instead.
            val first = regions.asSequence().mapNotNull(Region::token)
                .firstOrNull { it !is Token.Nl && it !is Token.KDoc }
            // The nullable equals gives false when the first token is not an identifier.
            return (first as? Token.Identifier)?.name.equals("Schema", ignoreCase = true)
        }

    fun hover(offset: Int, schema: KonSchemaSet?): KonEditorHover? {
        // The range is half-open, so an offset exactly at a token's end does not hit that token.
        val region = regions.firstOrNull { offset in it.start..<it.end } ?: return null
        val name = region.token as? Token.Identifier ?: return null
        return when (val site = findName(syntax, name.span, schema?.index)) {
            is NameSite.Member -> {
                val field = site.field
                // For example, a field named size of type Int gives the detail "size: Int".
                val detail = field?.let { "${renderIdentifier(it.name)}: ${it.type.render()}" }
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
        // Backticks are removed so that a quoted name matches the field and type names it is
        // compared with.
        val fragment = text.substring(range.first, offset).replace("`", "")
        // Only regions that end at or before the completion range are kept. A placeholder
        // identifier and an empty brace pair follow them, so findName can classify the slot at
        // EDITOR_SPAN as a member or a construction.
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
                    it.type.render(),
                    documentation(it.kdoc),
                    range.first,
                    range.second,
                    false
                )
            }
            is NameSite.Construction -> {
                val referencedType = site.expected
                // An expected type that is not a resolved schema entry gives no completions at
                // all.
                if (referencedType != null && referencedType !is ResolvedSchemaType) return emptyList()
                schema.index.entries.mapNotNull { candidate ->
                    if (site.root && !isTopLevel(candidate)) return@mapNotNull null
                    // Entries are compared by identity, so only the exact expected entry survives.
                    if (referencedType != null && candidate !== (referencedType as ResolvedSchemaType).entry) {
                        return@mapNotNull null
                    }
                    // A simple name is offered only when the fragment has no dot and the name
                    // resolves back to this same entry from the enclosing type.
                    val importable =
                        !fragment.contains('.') && schema.index.resolveInstanceType(
                            candidate.simpleName,
                            site.enclosing?.fqn
                        ) === candidate
                    // With fragment "Po", an importable "a.b.Point" inserts "Point". With fragment
                    // "a.b", the fully qualified name "a.b.Point" is kept because it starts with
                    // the fragment.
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
        // Only a valid parse is canonicalised; a text with parse errors gets null.
        val source = parsed.document?.takeIf { parsed.isValid } ?: return null
        val document = validate(source, schema) ?: return null
        // The KDoc attachments are recorded now so they can be compared with those of the
        // formatted text.
        val attachments = syntax.attachedKDocs()
        // The validated document is tried first, then the source. distinct removes the repeat when
        // both are equal, as they are when no schema is given.
        return listOf(document, source).distinct().firstNotNullOfOrNull { candidate ->
            val canonical = try {
                Kon.canonicalize(candidate)
            } catch (e: IllegalArgumentException) {
                // A document that canonicalize rejects is skipped, and the next candidate is
                // tried.
                return@firstNotNullOfOrNull null
            }
            val formatted = KonEditorDocument(canonical, sourceName)
            // The text is accepted only if it parses validly and validates. Its document must also
            // be equivalent to the validated original, and its attached KDocs must be unchanged.
            canonical.takeIf {
                formatted.parsed.document?.takeIf { formatted.parsed.isValid }?.let { validate(it, schema) }
                    ?.let { document.isEquivalentTo(it) } == true && attachments == formatted.syntax.attachedKDocs()
            }
        }
    }

    private fun validate(document: KonDocument, schema: KonSchemaSet?): KonDocument? {
        // Without a schema, the document is returned unvalidated.
        if (schema == null) return document
        val validation = schema.validateDocument(document, sourceName)
        return validation.document?.takeIf { validation.isValid }
    }

    private fun completionRange(offset: Int): Pair<Int, Int>? {
        if (offset !in 0..text.length) return null
        // A name region touching the offset at either end is widened over adjacent dot-joined
        // regions. For "a.b.C" with the cursor after C, the range covers all of "a.b.C".
        regions.indexOfFirst { it.end >= offset && it.isNamePart && it.start <= offset }
            .takeIf { it != -1 }?.let {
            var start = it
            var end = it
            while (start > 0 && joinsPath(regions[start - 1], regions[start])) start--
            while (end < regions.lastIndex && joinsPath(regions[end], regions[end + 1])) end++
            return regions[start].start to regions[end].end
        }
        // Otherwise, for a region containing the offset or ending at it, completion is refused
        // inside a token. At a token's end it is refused unless the token is a boundary
        // punctuation or the region ends with a newline.
        regions.firstOrNull { offset in it.start + 1..it.end }?.let { region ->
            if (!region.isWhitespace(text)) {
                val punctuation = region.token as? Token.Punctuation
                if (offset < region.end || punctuation?.kind !in completionBoundaries && !region.endsWithNewline(text)) {
                    return null
                }
            }
        }
        // An empty range at the cursor means nothing is replaced.
        return offset to offset
    }
}

/**
 * Builds a CST for editor state, including documents that are only
 * structurally valid at a cursor.
 *
 * Braces and brackets still open at the end of the tokens are closed, in
 * reverse order, before the tokens are parsed.
 */
internal fun editorTree(tokens: List<Token>): CstFile {
    // A stack of the closers still expected, innermost last.
    val closers = ArrayDeque<Punctuation.Kind>()
    for (token in tokens) {
        when (val kind = (token as? Punctuation)?.kind) {
            Punctuation.Kind.LBRACE -> closers.addLast(Punctuation.Kind.RBRACE)
            Punctuation.Kind.LBRACKET -> closers.addLast(Punctuation.Kind.RBRACKET)
            Punctuation.Kind.RBRACE, Punctuation.Kind.RBRACKET ->
                if (closers.lastOrNull() == kind) closers.removeLast()
            else -> Unit
        }
    }

    // The stack is reversed so the innermost bracket closes first: "{ [" is closed with "] }".
    val closing = closers.asReversed().map { punctuation(it) }
    // Every added token, including the end marker, has no whitespace before it and carries
    // EDITOR_SPAN.
    return parseTokens(tokens + closing + Eof(EDITOR_SPAN, precededByWs = false)).file
}

/** Whether two adjacent name regions, one of them a dot, form a single path. */
internal fun joinsPath(left: Region, right: Region): Boolean =
    left.end == right.start && left.isNamePart && right.isNamePart && (left.isDot || right.isDot)

/** Punctuation kinds that bound the text a completion works on. */
internal val completionBoundaries: Set<Punctuation.Kind> = setOf(
    Punctuation.Kind.LBRACE,
    Punctuation.Kind.LBRACKET,
    Punctuation.Kind.EQUALS,
    Punctuation.Kind.COMMA,
)

/**
 * A fixed span for synthetic tokens. complete finds its placeholder identifier in the tree by this
 * span.
 */
private val EDITOR_SPAN = KonSpan(sourceName = "", line = 0, column = 0)

private fun punctuation(kind: Punctuation.Kind) =
    Punctuation(kind, EDITOR_SPAN, precededByWs = false)
