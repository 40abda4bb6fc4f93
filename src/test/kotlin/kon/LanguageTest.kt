/*
 * Covers the KON language end to end: literals of every kind, comments, identifiers, separators,
 * templates, repeated blocks, parse-error recovery, equivalence and the canonical writer. Most
 * tests go through Kon.parse or Kon.parseOrThrow and read the resulting KonObject tree with the
 * model's accessor extensions. A few call lex and parseTokens directly to see tokens or the syntax
 * tree before evaluation. Diagnostics are compared by message, code, severity or span, and a
 * source parsed without a name carries document.kon in its spans.
 */
package kon

import kon.diagnostics.KonErrorCode
import kon.diagnostics.KonSpan
import kon.diagnostics.Severity
import kon.lexer.lex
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
import kon.model.booleanValue
import kon.model.charValue
import kon.model.doubleValue
import kon.model.floatValue
import kon.model.intValue
import kon.model.isEquivalentTo
import kon.model.kdocOf
import kon.model.listValue
import kon.model.longValue
import kon.model.objectValue
import kon.model.property
import kon.model.propertyValue
import kon.model.stringValue
import kon.parser.parseTokens
import kon.tree.CstConstruction
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class LanguageTest {
    /**
     * Requires exactly one root object: single() throws on any other count, and parseOrThrow
     * throws when parsing reports an error.
     */
    private fun root(source: String): KonObject = Kon.parseOrThrow(source).roots.single() as KonObject

    /** The messages of every diagnostic, in order. */
    private fun messages(source: String): List<String> = Kon.parse(source).diagnostics.map { it.message }

    /**
     * Builds an object without parsing: a value that is already a KonValue is used as it is, and
     * anything else becomes a KonString of its toString().
     */
    private fun obj(type: String?, vararg properties: Pair<String, Any>) = KonObject(
        type,
        properties.map { (name, value) ->
            KonProperty(name, value as? kon.model.KonValue ?: KonString(value.toString()))
        },
    )

    @Test
    fun parseReadsEveryLiteralKindTemplatesRepeatedBlocksAndKDoc() {
        // Inside this Kotlin raw string, ${'"'} and ${'$'} insert a literal quote and dollar, so
        // the KON text holds a real """ raw string and real ${name} and $port templates.
        val source = """
            /** The service. */
            Service {
                name = "api"
                port = 8080
                big = 3000000000
                mask = 0xFF
                bits = 0b101
                count = 5L
                ratio = 1.5f
                scale = 2.5e3
                letter = '😀'
                escaped = "a\t\"b\" \u{1F600}"
                raw = ""${'"'}first
            second""${'"'}
                nothing = null
                on = true
                sizes = [1, 2, 3]
                /** Where to listen. */
                url = "https://${'$'}{name}.example:${'$'}port"
                endpoint { path = "/a" }
                endpoint { path = "/b" }
                owner = team.Person { id = 7 }
            }
        """.trimIndent()
        val result = Kon.parse(source, "service.kon")
        assertTrue(result.isValid, result.diagnostics.toString())
        val service = result.document!!.roots.single() as KonObject
        assertEquals("Service", service.typeName)
        assertEquals(" The service. ", service.kdoc)
        assertEquals("api", service.stringValue("name"))
        assertEquals(8080, service.intValue("port"))
        // 3000000000 is beyond the Int range, so the unsuffixed literal becomes a Long.
        assertEquals(3_000_000_000L, service.longValue("big"))
        assertEquals(255, service.intValue("mask"))
        assertEquals(5, service.intValue("bits"))
        assertEquals(5L, service.longValue("count"))
        assertEquals(1.5f, service.floatValue("ratio"))
        assertEquals(2500.0, service.doubleValue("scale"))
        assertEquals(0x1F600, service.charValue("letter"))
        assertEquals("a\t\"b\" \uD83D\uDE00", service.stringValue("escaped"))
        assertEquals("first\nsecond", service.stringValue("raw"))
        assertEquals(KonNull, service.propertyValue("nothing"))
        assertEquals(true, service.booleanValue("on"))
        assertEquals(listOf(KonInt(1), KonInt(2), KonInt(3)), service.listValue("sizes"))
        // The template reads the earlier siblings name and port, and port's Int 8080 is written
        // out as text.
        assertEquals("https://api.example:8080", service.stringValue("url"))
        assertEquals(" Where to listen. ", service.kdocOf("url"))
        // Two endpoint blocks under one name collect into a single list, in source order.
        assertEquals(listOf("/a", "/b"), service.listValue("endpoint")!!.map { (it as KonObject).stringValue("path") })
        val owner = service.objectValue("owner")!!
        assertEquals("team.Person", owner.typeName)
        assertEquals(7, owner.intValue("id"))
        assertEquals(KonSpan("service.kon", 3, 5), service.property("name")!!.span)
    }

    @Test
    fun parseOrThrowReturnsTheDocumentOrRendersTheFirstErrorAndCountsTheRest() {
        assertEquals(1, Kon.parseOrThrow("A { a = 1 }").roots.size)
        val failure = assertFailsWith<KonParseException> { Kon.parseOrThrow("A { a = 01 }\nB { b = 'xy' }", "bad.kon") }
        // Only the first error is rendered, and the suffix counts the rest: four diagnostics in
        // all, so one is shown and three are counted.
        assertEquals(
            "KON parse failed: bad.kon:1:9: error: leading zeros are not allowed (E_PARSE) (+3 more diagnostics)",
            failure.message,
        )
        assertEquals(4, failure.diagnostics.size)
        val single = assertFailsWith<KonParseException> { Kon.parseOrThrow("A { a = 1\n a = 2 }") }
        assertEquals(
            "KON parse failed: document.kon:2:2: error: property 'a' is already defined (E_DUPLICATE_PROPERTY)",
            single.message,
        )
    }

    @Test
    fun canonicalizeWritesCanonicalTextThatParsesBackToAnEquivalentDocument() {
        // Deliberately untidy input: a schema comment, KDoc on the root, missing spaces, 2.50, a
        // digit separator and two item blocks.
        val document = Kon.parseOrThrow(
            "// schema: app.schema.kon\n/** Doc */ App{ name=\"x\", ratio = 2.50, n = 1_000 , tags=[ 'a','b' ]\n" +
                "item { v = 1 }\nitem { v = 2 }\nempty { } }",
        )
        val canonical = Kon.canonicalize(document)
        // The canonical form normalises numbers (2.50 to 2.5, 1_000 to 1000), puts each member on
        // its own line, keeps the char list and the empty block on one line, writes the repeated
        // items back as separate blocks and ends with a newline.
        assertEquals(
            """
            // schema: app.schema.kon
            /** Doc */
            App {
                name = "x"
                ratio = 2.5
                n = 1000
                tags = ['a', 'b']
                item {
                    v = 1
                }
                item {
                    v = 2
                }
                empty { }
            }

            """.trimIndent(),
            canonical,
        )
        val reparsed = Kon.parseOrThrow(canonical)
        assertTrue(reparsed.isEquivalentTo(document))
        // The schema reference comment survives the round trip.
        assertEquals(document.schemaReferences.map { it.location }, reparsed.schemaReferences.map { it.location })
        // Typed objects in a list stay in the list, so their type names are kept.
        val typed = Kon.parseOrThrow("R { x = [A { }, B { }] }")
        // A list that holds objects is spread one element per line, with no commas between the
        // elements.
        assertEquals("R {\n    x = [\n        A { }\n        B { }\n    ]\n}\n", Kon.canonicalize(typed))
    }

    @Test
    fun isEquivalentToComparesStructureByTheEquivalenceRules() {
        // The two sides differ only in ways the equivalence rules ignore: root type names that
        // differ in case, the unsuffixed flag on KonInt, a property holding null that the other
        // side lacks, and the nested type names X and Y.
        val left = obj("app.A", "a" to KonInt(1, unsuffixed = true), "gone" to KonNull, "b" to obj("X", "c" to "s"))
        val right = obj("APP.a", "a" to KonInt(1, unsuffixed = false), "b" to obj("Y", "c" to "s"))
        assertTrue(KonDocument(listOf(left)).isEquivalentTo(KonDocument(listOf(right))))
        // Nested type names are ignored, root type names are not.
        assertFalse(KonDocument(listOf(left)).isEquivalentTo(KonDocument(listOf(obj("B", "a" to KonInt(1), "b" to obj("X", "c" to "s"))))))
        // An untyped root does not match a typed one.
        assertFalse(KonDocument(listOf(obj(null))).isEquivalentTo(KonDocument(listOf(obj("A")))))
        // Property order and list order both matter; KonInt 1 and KonLong 1 do not match, and the
        // number of roots must be equal.
        assertFalse(obj("A", "a" to KonInt(1), "b" to KonInt(2)).isEquivalentTo(obj("A", "b" to KonInt(2), "a" to KonInt(1))))
        assertFalse(KonList(listOf(KonInt(1), KonInt(2))).isEquivalentTo(KonList(listOf(KonInt(2), KonInt(1)))))
        assertFalse(KonInt(1).isEquivalentTo(KonLong(1)))
        assertFalse(KonDocument(listOf(left)).isEquivalentTo(KonDocument(listOf(left, left))))
    }

    @Test
    fun integerLiteralsTakeEveryBaseSuffixAndSeparatorAndRejectMalformedRuns() {
        // 0B11 and 7l show that the prefix and the suffix accept either case, doubled underscores
        // are accepted, and 2147483648, one past Int.MAX_VALUE, becomes a Long, while -2147483648
        // and -0x10 still give Ints.
        val values = root("A { a = 0x1F, b = 0B11, c = 7l, d = 1_000__000, e = 2147483648, f = -2147483648, g = -0x10 }")
        assertEquals(listOf(KonInt(31), KonInt(3), KonLong(7), KonInt(1_000_000), KonLong(2_147_483_648), KonInt(Int.MIN_VALUE), KonInt(-16)),
            values.properties.map { it.value })
        // .first() limits each check to the leading diagnostic, whatever follows it.
        assertEquals("leading zeros are not allowed", messages("A { a = 007 }").first())
        // 9223372036854775808 is one past Long.MAX_VALUE.
        assertEquals("integer literal is out of range", messages("A { a = 9223372036854775808 }").first())
        assertEquals("underscore must sit between digits", messages("A { a = 1_ }").first())
        assertEquals("missing digits after the numeric prefix", messages("A { a = 0x }").first())
        assertEquals("- must be followed by a digit", messages("A { a = -x }").first())
    }

    @Test
    fun floatLiteralsTakeSuffixExponentAndLeadingDotAndRejectMalformedForms() {
        // An f or F suffix gives a Float; without it, a fraction or an exponent gives a Double,
        // and 1E400 becomes positive infinity rather than an error.
        val values = root("A { a = 1.5F, b = 1e3, c = .5, d = -1.25e-2, e = 3f, f = 1E400 }")
        assertEquals(
            listOf(KonFloat(1.5f), KonDouble(1000.0), KonDouble(0.5), KonDouble(-0.0125), KonFloat(3f), KonDouble(Double.POSITIVE_INFINITY)),
            values.properties.map { it.value },
        )
        assertEquals("float literals need digits after the '.'", messages("A { a = 1. }").first())
        assertEquals("incomplete exponent", messages("A { a = 1e+ }").first())
        assertEquals("L suffix is not allowed on floating-point literals", messages("A { a = 1.5L }").first())
        // The hexadecimal float check still applies behind a minus sign.
        assertEquals("hexadecimal floating-point literals are not supported", messages("A { a = -0x1.5 }").first())
    }

    @Test
    fun stringLiteralsDecodeEscapesAndKeepRawTextAsWritten() {
        val values = root(
            "A { a = \"\\u0041\\u{1F600}\\uD83D\\uDE00\\\$\\b\\r\", b = \"\"\"x\\n\$\"\"\", c = \"\" }",
        )
        // Both emoji forms decode to the same surrogate pair, and \$ yields a plain dollar sign.
        assertEquals("A\uD83D\uDE00\uD83D\uDE00\$\b\r", values.stringValue("a"))
        assertEquals("x\\n\$", values.stringValue("b"))
        assertEquals("", values.stringValue("c"))
        assertEquals("escaped strings cannot contain newlines", messages("A { a = \"x\n\" }").first())
        assertEquals("unknown escape sequence", messages("A { a = \"\\q\" }").first())
        assertEquals("unicode escape is out of range", messages("A { a = \"\\u{110000}\" }").first())
        // A lone low surrogate escape is not a Unicode scalar, so it is rejected.
        assertEquals("invalid Unicode scalar escape", messages("A { a = \"\\uDE00\" }").first())
        assertEquals("unterminated raw string", messages("A { a = \"\"\"x }").first())
    }

    @Test
    fun charLiteralsHoldOneScalarOrEscapeAndReportEachErrorAtTheLiteral() {
        val values = root("A { a = '\\u{1F600}', b = '\\'', c = '\"', d = '\\$', e = '\\uD83D\\uDE00', f = 'é' }")
        assertEquals(listOf(0x1F600, 0x27, 0x22, 0x24, 0x1F600, 0xE9), values.properties.map { (it.value as KonChar).codePoint })
        for ((literal, message) in listOf(
            "''" to "empty character literal",
            "'ab'" to "character literal must hold exactly one character",
            "'\\q'" to "unknown escape sequence",
            "'a" to "unterminated character literal",
            "'" to "unterminated character literal",
        )) {
            val lexed = lex("A {\n    c = $literal\n    d = 1\n}")
            assertEquals(KonSpan("document.kon", 2, 9), lexed.diagnostics.single().span, literal)
            assertEquals(message, lexed.diagnostics.single().message, literal)
            // The line break survives, so the next line lexes as usual.
            assertEquals(listOf("Nl", "Identifier", "Punctuation", "IntLiteral", "Nl"),
                lexed.tokens.dropWhile { it.span.line < 2 }.drop(2).take(5).map { it::class.simpleName }, literal)
        }
    }

    @Test
    fun commentsNestAndKDocIsKeptWhileAnUnterminatedCommentIsAnError() {
        val a = root("/* outer /* inner */ still */ A {\n    // line\n    /** Doc */\n    x = 1 /* tail */\n}")
        assertEquals(" Doc ", a.kdocOf("x"))
        assertEquals(1, a.intValue("x"))
        assertEquals(listOf("Unterminated block comment"), messages("A { } /* open /* */"))
        assertEquals(listOf("Unterminated KDoc comment"), messages("A { } /** open"))
    }

    @Test
    fun backtickIdentifiersAllowAnyNameButRejectEmptyAndUnterminatedOnes() {
        // Backticks allow spaces and keyword names such as true, and the backticks themselves are
        // not part of the name.
        val a = root("`my type` { `two words` = 1, `true` = 2 }")
        assertEquals("my type", a.typeName)
        assertEquals(listOf("two words", "true"), a.properties.map { it.name })
        assertEquals("Empty backtick-escaped identifier", messages("A { `` = 1 }").first())
        assertEquals("Unterminated backtick-escaped identifier", messages("A { `x = 1 }").first())
    }

    @Test
    fun separatorsAreCommasOrNewlinesAndConsecutiveCommasOnlyWarn() {
        // Commas and newlines both separate members and roots; ,,, is accepted with a single style
        // warning, so the result stays valid.
        val result = Kon.parse("A { a = 1, b = 2\n c = 3,,, d = 4 }\nB { }, C { }")
        assertTrue(result.isValid)
        assertEquals(3, result.document!!.roots.size)
        assertEquals(listOf(Severity.WARNING), result.diagnostics.map { it.severity })
        assertEquals("Style: consecutive commas form a single separator", result.diagnostics.single().message)
        // Two members, or two roots, with only a space between them are errors.
        assertEquals("expected ',' or newline between members", messages("A { a = 1 b = 2 }").first())
        assertEquals("expected ',' or newline between roots", messages("A { } B { }").first())
    }

    @Test
    fun theParserRecoversAfterABadMemberOrValueAndKeepsTheRest() {
        // Calls lex and parseTokens directly to see the syntax tree: after the bad member 1 = 2
        // and the bad value ] each give one diagnostic, parsing continues, so c = 3 and the root B
        // are kept while neither failed member appears in A.
        val parsed = parseTokens(lex("A {\n    1 = 2\n    b = ]\n    c = 3\n}\nB { }").tokens)
        assertEquals(listOf("expected a member name", "expected a value"), parsed.diagnostics.map { it.message })
        assertEquals(listOf("A", "B"), parsed.file.roots.map { it.path.single().name })
        assertEquals(listOf("c"), parsed.file.roots[0].body.members.map { it.name })
    }

    @Test
    fun whitespaceInsideATypePathAndNonConstructionRootsAreRejected() {
        // A space on either side of the dot is rejected, while a.b.C parses into three path
        // segments.
        assertEquals("whitespace is not allowed inside a type path", messages("a .B { }").first())
        assertEquals("whitespace is not allowed inside a type path", messages("a. B { }").first())
        assertEquals(listOf("a", "b", "C"), (parseTokens(lex("a.b.C {\n}").tokens).file.roots.single() as CstConstruction).path.map { it.name })
        // A bare value cannot be a root, and a name followed by = rather than { is rejected.
        assertEquals("expected a root construction", messages("42\nA { }").first())
        assertEquals("expected '{' after the type name", messages("a = 1").first())
    }

    @Test
    fun templatesSeeOnlyEarlierSiblingsAndOuterScopesWithTheNearestWinning() {
        // late refers to after, which is defined below it, so it stays unresolved and keeps its
        // source text; inside inner, up sees the outer name because the inner one comes later,
        // near sees the nearer inner name, and ${srv.host} follows a path into an object.
        val result = Kon.parse(
            "A {\n name = \"outer\"\n late = \"\$after\"\n after = 1\n inner {\n  up = \"\$name\"\n  name = \"inner\"\n" +
                "  near = \"\${name}\"\n }\n srv = S { host = \"h\" }\n path = \"\${srv.host}\"\n}",
        )
        assertEquals(listOf(KonErrorCode.E_UNRESOLVED_TEMPLATE), result.diagnostics.map { it.code })
        val a = result.document!!.roots.single() as KonObject
        assertEquals("\$after", a.stringValue("late"))
        assertEquals("outer", a.objectValue("inner")!!.stringValue("up"))
        assertEquals("inner", a.objectValue("inner")!!.stringValue("near"))
        assertEquals("h", a.stringValue("path"))
    }

    @Test
    fun eachTemplateErrorHasItsOwnCodeAndKeepsTheSourceForm() {
        // n.x paths into an Int, l is a list rather than a primitive, o.w names a missing member
        // and zz is undefined; only d resolves, and each failing template stays in its string as
        // written.
        val result = Kon.parse(
            "A { n = 1, l = [1], o = S { v = 2 }\n a = \"\${n.x}\", b = \"\$l\", c = \"\${o.w}\", d = \"\${o.v}\", e = \"\$zz\" }",
        )
        assertEquals(
            listOf(KonErrorCode.E_TEMPLATE_PATH, KonErrorCode.E_TEMPLATE_NOT_PRIMITIVE, KonErrorCode.E_UNRESOLVED_TEMPLATE, KonErrorCode.E_UNRESOLVED_TEMPLATE),
            result.diagnostics.map { it.code },
        )
        val a = result.document!!.roots.single() as KonObject
        assertEquals(listOf("\${n.x}", "\$l", "\${o.w}", "2", "\$zz"), listOf("a", "b", "c", "d", "e").map { a.stringValue(it) })
    }

    @Test
    fun repeatedBlocksCollectIntoAListAndDuplicatesAreReported() {
        // Three b blocks become a list of three, and an l block that follows the list l = [0] is
        // appended to that list.
        val a = root("A {\n b { v = 1 }\n b { v = 2 }\n b { v = 3 }\n l = [0]\n l { v = 4 }\n}")
        assertEquals(3, a.listValue("b")!!.size)
        assertTrue(KonList(listOf(KonInt(0), obj(null, "v" to KonInt(4)))).isEquivalentTo(a.propertyValue("l")!!))
        // A name given twice, as values or as blocks in either order, yields one
        // E_DUPLICATE_PROPERTY, and only one property survives.
        for (source in listOf("A { a = 1\n a = 2 }", "A { a = 1\n a { } }", "A { a { }\n a = 1 }")) {
            val result = Kon.parse(source)
            assertEquals(listOf(KonErrorCode.E_DUPLICATE_PROPERTY), result.diagnostics.map { it.code }, source)
            assertEquals(1, (result.document!!.roots.single() as KonObject).properties.size)
        }
    }

    @Test
    fun onlyAParseErrorSkipsEvaluation() {
        // A parse error leaves no document at all.
        val parseError = Kon.parse("A { a = 01 }")
        assertNull(parseError.document)
        assertFalse(parseError.isValid)
        // The ftp schema reference and the unresolved template are evaluation errors: the document
        // is still built, but isValid is false.
        val evaluationError = Kon.parse("// schema: ftp://x/s.kon\nA { a = \"\$missing\" }")
        assertEquals(listOf(KonErrorCode.E_SCHEMA_REFERENCE, KonErrorCode.E_UNRESOLVED_TEMPLATE), evaluationError.diagnostics.map { it.code })
        assertNotNull(evaluationError.document)
        assertFalse(evaluationError.isValid)
    }

    @Test
    fun theCanonicalWriterEscapesQuotesNamesAndFloatsAndRejectsUntypedRoots() {
        // Built by hand so the writer meets names and values that need quoting or escaping.
        val document = KonDocument(listOf(obj(
            "my.Type",
            "quote" to KonString("say \"hi\" \$x \\ \t"),
            "lines" to KonString("one\ntwo"),
            "dollarLines" to KonString("one\n\${x}"),
            "odd name" to KonBoolean(false),
            "null" to KonChar('\t'.code),
            "tiny" to KonFloat(1e-5f),
            "huge" to KonDouble(1.0e20),
            "items" to KonList(listOf(obj("P", "x" to KonInt(1)), KonInt(2))),
        )))
        val canonical = Kon.canonicalize(document)
        // In one-line strings the quote, $, backslash and tab are escaped; a string with a newline
        // becomes a raw string, but one that also holds ${x} stays escaped with \n. Names that are
        // not plain identifiers, or that are keywords, get backticks, and floats use exponent
        // form, with F for a Float.
        assertEquals(
            """
            my.Type {
                quote = "say \"hi\" \${'$'}x \\ \t"
                lines = ""${'"'}one
            two""${'"'}
                dollarLines = "one\n\${'$'}{x}"
                `odd name` = false
                `null` = '\t'
                tiny = 1.0E-5F
                huge = 1.0E20
                items = [
                    P {
                        x = 1
                    }
                    2
                ]
            }

            """.trimIndent(),
            canonical,
        )
        assertTrue(Kon.parseOrThrow(canonical).isEquivalentTo(document))
        // The writer needs a typed object at each root: an untyped object or a bare value throws
        // IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { Kon.canonicalize(KonDocument(listOf(obj(null)))) }
        assertFailsWith<IllegalArgumentException> { Kon.canonicalize(KonDocument(listOf(KonInt(1)))) }
    }
}
