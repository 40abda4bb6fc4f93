/*
 * Tests both JSON directions: KonJson.toJson renders a KON document as pretty-printed JSON, and
 * KonJson.fromJson parses JSON through parseJson and then builds a typed KON document under a
 * schema. The shared schema has a Config root with plain, nullable and list fields and a nested
 * Server type. parseJson's own diagnostics are checked as line:column plus message. fromJson
 * results are checked by their document tree, error codes and positions.
 */
package kon

import kon.diagnostics.KonErrorCode
import kon.json.JsonObject
import kon.json.JsonString
import kon.json.KonJson
import kon.json.parseJson
import kon.model.KonChar
import kon.model.KonDocument
import kon.model.KonFloat
import kon.model.KonInt
import kon.model.KonNull
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonString
import kon.model.isEquivalentTo
import kon.model.listValue
import kon.model.propertyValue
import kon.schema.buildSchemaSet
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class JsonTest {
    /**
     * Config's field types decide how JSON numbers and strings are read, so Long, Float?, Char?
     * and Int? each lead to a different KON value kind in the tests below.
     */
    private val schema = buildSchemaSet {
        type("Config") {
            field("name", "String")
            field("port", "Long")
            field("ratio", "Float?")
            field("mark", "Char?")
            field("count", "Int?")
            field("server", "List<Server>")
            type("Server") { field("host", "String") }
        }
    }

    /**
     * Renders each parseJson diagnostic as "line:column message", so assertions check the position
     * and the text together.
     */
    private fun errors(json: String): List<String> = parseJson(json).diagnostics.map { "${it.span.line}:${it.span.column} ${it.message}" }

    /**
     * Defaults the root type to Config and names the output in.kon, the name that rendered
     * diagnostics carry.
     */
    private fun fromJson(json: String, rootType: String = "Config") = KonJson.fromJson(json, schema, rootType, "in.kon")

    @Test
    fun toJsonWritesPrettyPrintedJson() {
        val document = Kon.parseOrThrow("A { name = \"x\", n = 1, f = 1.5f, l = [1, 2], o = B { c = 'z', e = [] }, none = null, t = true }")
        // The nested object o is written on one line, while the root and the non-empty list l take
        // one entry per line; the Float 1.5f loses its suffix and the Char 'z' becomes a string.
        assertEquals(
            """
            {
                "name": "x",
                "n": 1,
                "f": 1.5,
                "l": [
                    1,
                    2
                ],
                "o": { "c": "z", "e": [] },
                "none": null,
                "t": true
            }
            """.trimIndent(),
            KonJson.toJson(document),
        )
    }

    @Test
    fun fromJsonBuildsATypedDocumentUnderTheSchema() {
        val result = fromJson("""{ "name": "x", "port": 80, "ratio": 0.5, "server": [ { "host": "h" } ] }""")
        assertTrue(result.isValid, result.diagnostics.toString())
        // The JSON numbers carry no suffix, yet port becomes a Long and ratio a Float because the
        // schema types say so.
        val expected = Kon.parseOrThrow("Config { name = \"x\", port = 80L, ratio = 0.5f, server = [Config.Server { host = \"h\" }] }")
        val typed = result.document!!
        assertTrue(typed.isEquivalentTo(expected), typed.roots.toString())
        // isEquivalentTo ignores nested type names, so the list element's qualified type
        // Config.Server is checked here on its own.
        assertEquals("Config.Server", ((typed.roots.single() as KonObject).listValue("server")!!.single() as KonObject).typeName)
    }

    @Test
    fun theJsonParserRejectsWhatJsonForbidsAndGoesOnAfterABadMember() {
        // JSON has no comments, so the // at column 3 is where a property name was expected; only
        // the first diagnostic is kept.
        assertEquals(listOf("1:3 expected a property name"), errors("{ // c\n}").take(1))
        assertEquals(listOf("1:11 trailing comma"), errors("""{ "a": 1, }"""))
        assertEquals(listOf("1:4 trailing comma"), errors("[1,]"))
        assertEquals(listOf("1:3 leading zeros are not allowed"), errors("[01]"))
        assertEquals(listOf("1:3 unknown escape sequence"), errors("""["\x"]"""))
        // A high surrogate escape with no low one after it and a lone low one are each rejected,
        // and the message quotes the escape.
        assertEquals(listOf("1:3 unpaired surrogate escape '\\ud83d'"), errors("""["\ud83d"]"""))
        assertEquals(listOf("1:3 unpaired surrogate escape '\\udc00'"), errors("""["\udc00"]"""))
        assertEquals(listOf("2:1 duplicate key 'a'"), errors("{\"a\": 1,\n\"a\": 2}"))
        // After a bad value the parser moves on to the next member, so both the x at 1:7 and the ?
        // at 2:15 are reported, while "b": 1 between them raises nothing.
        assertEquals(listOf("1:7 expected a JSON value", "2:15 expected a JSON value"), errors("{\"a\": x,\n \"b\": 1, \"c\": ?}"))
        assertEquals(listOf("1:2 expected a JSON value", "1:8 expected a JSON value"), errors("[x, 1, ?]"))
        assertEquals(listOf("1:3 unexpected trailing content"), errors("1 2"))
        // Any parse error leaves value null, even one as mild as a trailing comma.
        assertNull(parseJson("[1,]").value)
        val parsed = parseJson("""{"k": "\u00e9\ud83d\ude00\n"}""").value as JsonObject
        assertEquals("é\uD83D\uDE00\n", (parsed.entries.single().value as JsonString).value)
    }

    @Test
    fun toJsonUnwrapsOneRootListsSeveralAndEscapesCharsAndControls() {
        val one = KonObject("A", listOf(KonProperty("s", KonString("q\"\\\u0001\t")), KonProperty("c", KonChar(0x1F600))))
        assertEquals("{\n    \"s\": \"q\\\"\\\\\\u0001\\t\",\n    \"c\": \"\uD83D\uDE00\"\n}", KonJson.toJson(KonDocument(listOf(one))))
        // A single root is written as a bare object, several roots become a JSON array, and no
        // roots give [].
        assertEquals("[\n    { \"a\": 1 },\n    {}\n]", KonJson.toJson(Kon.parseOrThrow("A { a = 1 }\nB { }")))
        assertEquals("[]", KonJson.toJson(KonDocument(emptyList())))
    }

    @Test
    fun fromJsonReadsCharsFloatsAndHugeIntegersByTheTargetType() {
        // mark is Char?, so a one-scalar string becomes a KonChar; ratio is Float?, but the
        // integer 2 stays a KonInt and is flagged E_ASSIGNABILITY; count fits no integer type, so
        // its digits are kept as a KonString and flagged E_RANGE.
        val result = fromJson("""{ "name": "x", "port": 1, "mark": "😀", "ratio": 2, "count": 99999999999999999999 }""")
        val config = result.document!!.roots.single() as KonObject
        assertEquals(KonChar(0x1F600), config.propertyValue("mark"))
        assertEquals(KonInt(2), config.propertyValue("ratio"))
        assertEquals(KonString("99999999999999999999"), config.propertyValue("count"))
        assertEquals(listOf("1:40 E_ASSIGNABILITY", "1:61 E_RANGE"), result.diagnostics.map { "${it.span.line}:${it.span.column} ${it.code}" })
        val fraction = fromJson("""{ "name": "x", "port": 1, "ratio": 0.1, "mark": "ab" }""")
        assertEquals(KonFloat(0.1f), (fraction.document!!.roots.single() as KonObject).propertyValue("ratio"))
        // 0.1 reads as a Float with no complaint; the only error is the two-scalar string "ab"
        // given for the Char field.
        assertEquals(listOf(KonErrorCode.E_ASSIGNABILITY), fraction.diagnostics.map { it.code })
    }

    @Test
    fun fromJsonReportsMissingUnknownAndNullFieldsAndKeepsTheTree() {
        // The codes follow document order: port's null, the unknown extra, host's null inside the
        // list element, then the missing required name. ratio is nullable, so its null raises
        // nothing.
        val result = fromJson("""{ "port": null, "extra": {"a": [1]}, "ratio": null, "server": [ { "host": null } ] }""")
        assertEquals(
            listOf(KonErrorCode.E_NULL_NOT_ALLOWED, KonErrorCode.E_UNKNOWN_PROPERTY, KonErrorCode.E_NULL_NOT_ALLOWED, KonErrorCode.E_MISSING_FIELD),
            result.diagnostics.map { it.code },
        )
        val config = result.document!!.roots.single() as KonObject
        assertEquals(KonNull, config.propertyValue("ratio"))
        // The unknown extra object is kept in the tree, with no type name.
        assertEquals(null, (config.propertyValue("extra") as KonObject).typeName)
    }

    @Test
    fun fromJsonRejectsBadRootsAndRelabelsSyntaxErrors() {
        // An unknown root type name, a nested type used as the root, and a JSON array at the top
        // level are each refused.
        assertEquals(listOf(KonErrorCode.E_UNKNOWN_TYPE), fromJson("{}", "Nope").diagnostics.map { it.code })
        assertEquals(listOf(KonErrorCode.E_ROOT_TYPE), fromJson("{}", "Config.Server").diagnostics.map { it.code })
        assertEquals(listOf(KonErrorCode.E_ROOT_TYPE), fromJson("[]").diagnostics.map { it.code })
        // A JSON syntax error yields no document and is rendered as E_PARSE under the KON file
        // name in.kon.
        val syntax = fromJson("{")
        assertNull(syntax.document)
        assertEquals(listOf("in.kon:1:2: error: unterminated object (E_PARSE)"), syntax.diagnostics.map { it.render() })
    }
}
