/*
 * Checks the editor document's hover, completion and canonical formatting against a small schema
 * with a root Config that holds a nested Server type, plus a second root type Client. Each test
 * builds a KonEditorDocument from text and a file name and queries it by character offset, so
 * every expected start and end is an offset into that same text. The last tests cover schema-root
 * detection and the cases where canonical text is withheld.
 */
package kon

import kon.schema.buildSchemaSet
import kon.tooling.KonEditorCompletion
import kon.tooling.KonEditorDocument
import kon.tooling.KonEditorHover
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class EditorTest {
    /**
     * Server is declared inside Config, so its qualified name is Config.Server; Client is a second
     * root type, and root completions list it after Config, in declaration order.
     */
    private val schema = buildSchemaSet {
        type("Config", "The configuration.") {
            field("name", "String", "The display name.")
            field("main", "Server?")
            field("servers", "List<Server>")
            type("Server", "One server.") { field("host", "String") }
        }
        type("Client") { field("url", "String") }
    }

    /**
     * The KDoc written on name is placed before the schema's own doc in the hover text, giving
     * "Shown first.\n\nThe display name.".
     */
    private val text = "Config {\n    /** Shown first. */\n    name = \"x\"\n    main = Server { host = \"h\" }\n}\n"

    @Test
    fun hoverShowsTheFieldOrTypeWithItsKDoc() {
        val document = KonEditorDocument(text, "config.kon")
        val name = text.indexOf("name")
        // Hovering at name + 1 still reports the whole word, name to name + 4, so the range covers
        // the name rather than the cursor.
        assertEquals(KonEditorHover("name: String", "Shown first.\n\nThe display name.", name, name + 4), document.hover(name + 1, schema))
        val server = text.indexOf("Server")
        assertEquals(KonEditorHover("Config.Server", "One server.", server, server + 6), document.hover(server, schema))
        assertEquals(KonEditorHover("Config", "The configuration.", 0, 6), document.hover(0, schema))
    }

    @Test
    fun completeOffersMemberNamesAndRootTypeNames() {
        // "Config {\n" takes 9 chars and four spaces bring it to 13, so "na" spans 13 to 15 and
        // offset 15 sits just after it; that prefix is the range the completion replaces.
        val members = KonEditorDocument("Config {\n    na\n}", "c.kon").complete(15, schema)
        assertEquals(listOf(KonEditorCompletion("name", "name", "String", "The display name.", 13, 15, false)), members)
        val roots = KonEditorDocument("", "c.kon").complete(0, schema)
        assertEquals(listOf("Config", "Client"), roots.map { it.label })
        assertTrue(roots.all { it.isType && it.start == 0 && it.end == 0 })
    }

    @Test
    fun canonicalTextReferencesAndSchemaDetection() {
        // One-line, comma-separated input with a schema comment on top, so the writer has to add
        // indentation and turn the servers block into a list.
        val source = "// schema: config.schema.kon\nConfig{ name=\"x\",servers{host=\"a\"} }"
        val document = KonEditorDocument(source, "c.kon")
        assertEquals(
            "// schema: config.schema.kon\nConfig {\n    name = \"x\"\n    servers = [\n        Config.Server {\n            host = \"a\"\n        }\n    ]\n}\n",
            document.canonicalText(schema),
        )
        assertEquals(listOf("config.schema.kon"), document.references.map { it.location })
        // A Config root is not a schema root, while roots named schema or Schema both count, even
        // when the body is left incomplete.
        assertFalse(document.hasSchemaRoot)
        assertTrue(KonEditorDocument("/** S */\nschema { }", "s.kon").hasSchemaRoot)
        assertTrue(KonEditorDocument("Schema { type = ", "s.kon").hasSchemaRoot)
        assertTrue(KonEditorDocument.schemaLanguage.containsType("Schema.TypeEntry"))
    }

    @Test
    fun hoverIsOnlyOnNames() {
        val document = KonEditorDocument(text, "config.kon")
        assertNull(document.hover(text.indexOf("\"x\""), schema))
        assertNull(document.hover(text.indexOf("{"), schema))
        // Offset name + 4 is one past the last letter, so hover ranges are end-exclusive.
        assertNull(document.hover(text.indexOf("name") + 4, schema))
        assertNull(document.hover(text.length + 5, schema))
    }

    @Test
    fun completionUsesTheShortNameOnlyWhenItResolvesBack() {
        // 13 plus the 7 chars of "main = " gives offset 20; the field type Server? accepts
        // Config.Server, which is offered as plain Server because that short name resolves back to
        // it here.
        val inside = KonEditorDocument("Config {\n    main = \n}", "c.kon").complete(20, schema)
        assertEquals(listOf("Server" to "Config.Server"), inside.map { it.text to it.detail })
        val qualified = KonEditorDocument("Config {\n    main = Config.S\n}", "c.kon").complete(28, schema)
        assertEquals(listOf("Config.Server"), qualified.map { it.text })
        // "Client { }\n" takes 11 chars, so offset 12 follows the lone C on a new line, a root
        // position, where both root type names are offered.
        val nested = KonEditorDocument("Client { }\nC", "c.kon").complete(12, schema)
        assertEquals(listOf("Config", "Client"), nested.map { it.text })
        // Offset 18 falls between the x and the closing quote of the string, where nothing is
        // offered.
        assertEquals(emptyList(), KonEditorDocument("Config { name = \"x\" }", "c.kon").complete(18, schema))
    }

    @Test
    fun canonicalTextIsWithheldWhenUnsafe() {
        // A missing value gives null even without a schema, and an integer for the String field
        // name gives null once the schema is supplied; with no schema, the type Other is formatted
        // anyway.
        assertNull(KonEditorDocument("Config { name = }", "c.kon").canonicalText(null))
        assertNull(KonEditorDocument("Config { name = 1 }", "c.kon").canonicalText(schema))
        assertEquals("Other {\n    a = 1\n}\n", KonEditorDocument("Other{a=1}", "c.kon").canonicalText(null))
    }
}
