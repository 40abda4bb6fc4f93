/*
 * Exercises the schema layer: building schema sets with the Kotlin builder, loading them from
 * parsed KON schema documents, validating documents against them, and resolving leading "//
 * schema:" references. The shared `config` set and the `schemaDocument` text are fixtures reused
 * across tests. Builder and loader failures are thrown as KonParseException carrying diagnostics.
 * `validate` returns diagnostics directly, while `validateDocument` also returns the document with
 * types filled in. The private helpers reduce each outcome to its list of error codes, so most
 * cases compare only codes and their order.
 */
package kon

import kon.diagnostics.KonErrorCode
import kon.model.KonDocument
import kon.model.KonInt
import kon.model.KonList
import kon.model.KonLong
import kon.model.KonNull
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonString
import kon.model.listValue
import kon.model.objectValue
import kon.model.propertyValue
import kon.schema.KonSchemaBuilder
import kon.schema.KonSchemaReference
import kon.schema.KonSchemaSet
import kon.schema.MetaSchema
import kon.schema.buildSchemaSet
import kon.schema.loadSchemaSet
import kon.schema.resolveSchemaReferences
import kon.schema.schemaReferences
import kon.tooling.KonSchemaFiles
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class SchemaTest {
    /**
     * Only `name` and `port` are required here: `ratio` and `main` are nullable and the two list
     * fields may be absent, which is why an empty Config reports exactly two missing fields.
     * `Other` is a second top-level type used for mismatches.
     */
    private val config = buildSchemaSet {
        type("Config", "The configuration.") {
            field("name", "String")
            field("port", "Long")
            field("ratio", "Int?")
            field("server", "List<Server>")
            field("main", "Server?")
            field("tags", "List<String>")
            type("Server") { field("host", "String") }
        }
        type("Other") { field("id", "Int") }
    }

    /**
     * Expects the builder to throw, and returns the codes of every diagnostic in the order
     * reported.
     */
    private fun codes(build: KonSchemaBuilder.() -> Unit): List<KonErrorCode> =
        assertFailsWith<KonParseException> { buildSchemaSet(build) }.diagnostics.map { it.code }

    /**
     * Each source goes through parseOrThrow first, so it must be valid KON syntax; the codes
     * returned come only from loadSchemaSet, under the file name "s.kon".
     */
    private fun loadCodes(vararg sources: String): List<KonErrorCode> = assertFailsWith<KonParseException> {
        loadSchemaSet("s.kon", sources.map { Kon.parseOrThrow(it) })
    }.diagnostics.map { it.code }

    /**
     * Validates against `config` unless another set is passed.
     */
    private fun validationCodes(source: String, schema: KonSchemaSet = config): List<KonErrorCode> =
        schema.validate(Kon.parseOrThrow(source)).map { it.code }

    /**
     * Declares Service with a list of fields and a nested Endpoint whose `fields` is a single
     * block, then a second entry using `fqn` that extends Service with a nullable `host`.
     */
    private val schemaDocument = """
        Schema {
            /** A service. */
            type {
                name = "Service"
                fields = [
                    FieldEntry { name = "port", type = "Long" }
                    FieldEntry { name = "endpoint", type = "List<Endpoint>" }
                ]
                type { name = "Endpoint", fields { name = "path", type = "String" } }
            }
            type { fqn = "Service", fields { name = "host", type = "String?" } }
        }
    """.trimIndent()

    @Test
    fun buildSchemaSetDeclaresNestedTypesAndMergesExtensions() {
        // `extend("config")` reaches Config despite the lowercase name, and `Server` in that
        // extension resolves inside Config's scope. Extensions add fields but no types, so the
        // count stays at 2.
        val set = buildSchemaSet {
            type("Config") { type("Server") { field("host", "String") } }
            extend("Config.Server") { field("port", "Int") }
            extend("config") { field("main", "Server") }
        }
        assertEquals(2, set.typeCount)
        assertTrue(set.containsType("Config.Server"))
        assertTrue(set.containsType("config.server"))
        // A nested type is found only by its qualified name, never by its simple name alone.
        assertFalse(set.containsType("Server"))
        // The `main` block is typed as Config.Server, and the `port` field added by the extension
        // is accepted.
        assertEquals(emptyList(), set.validate(Kon.parseOrThrow("Config { main { host = \"h\", port = 1 } }")))
    }

    @Test
    fun loadReadsSchemaDocumentsThatTheMetaSchemaAccepts() {
        val document = Kon.parseOrThrow(schemaDocument)
        assertEquals(emptyList(), MetaSchema.set.validate(document))
        assertTrue(KonSchemaSet.load("service.schema.kon", document).containsType("Service.Endpoint"))
        val set = loadSchemaSet("service.schema.kon", listOf(document))
        // Two types, Service and Service.Endpoint; the `fqn` entry merges into Service rather than
        // adding a third.
        assertEquals(2, set.typeCount)
        val service = Kon.parseOrThrow("Service { port = 1, host = \"h\", endpoint { path = \"/\" } }")
        assertEquals(emptyList(), set.validate(service))
        // Only `port` is reported: `endpoint` is a list and `host` is nullable, so neither is
        // required.
        assertEquals(listOf(KonErrorCode.E_MISSING_FIELD), set.validate(Kon.parseOrThrow("Service { }")).map { it.code })
    }

    @Test
    fun validateDocumentTypesTheDocumentOrReportsWhatIsWrong() {
        // The two `server` blocks are gathered into one list of Config.Server, and the literal 80
        // is stored as KonLong because the field is Long.
        val result = config.validateDocument(
            Kon.parseOrThrow("Config {\n name = \"x\"\n port = 80\n server { host = \"a\" }\n server { host = \"b\" }\n main = Server { host = \"c\" }\n}"),
        )
        assertTrue(result.isValid, result.diagnostics.toString())
        val typed = result.document!!.roots.single() as KonObject
        assertEquals(KonLong(80), typed.propertyValue("port"))
        assertEquals(listOf("Config.Server", "Config.Server"), typed.listValue("server")!!.map { (it as KonObject).typeName })
        assertEquals("Config.Server", typed.objectValue("main")!!.typeName)
        // Columns are 2 because of the single leading space. `port = 2` passes, since an
        // unsuffixed integer is accepted for Long, while `name = 1` and `extra` fail in source
        // order.
        val bad = config.validateDocument(Kon.parseOrThrow("Config {\n name = 1\n port = 2\n extra = 3\n}", "bad.kon"), "bad.kon")
        assertFalse(bad.isValid)
        assertEquals(
            listOf("bad.kon:2:2: error: Int value is not assignable to 'String' (E_ASSIGNABILITY)",
                "bad.kon:4:2: error: property 'extra' is not declared in type 'Config' (E_UNKNOWN_PROPERTY)"),
            bad.diagnostics.map { it.render() },
        )
    }

    @Test
    fun schemaReferencesResolveThroughTheCallersReader() {
        // Both a relative file name and an https URL are accepted as reference locations.
        val source = "// schema: service.schema.kon\n// schema: https://example.org/extra.schema.kon\nService { }"
        val (references, diagnostics) = schemaReferences(source, "app.kon")
        assertEquals(emptyList(), diagnostics)
        assertEquals(listOf("service.schema.kon", "https://example.org/extra.schema.kon"), references.map { it.location })
        val files = mapOf(
            "service.schema.kon" to schemaDocument,
            "https://example.org/extra.schema.kon" to "Schema { type { name = \"Extra\" } }",
        )
        // The reader maps each reference to its text; returning null marks that schema as
        // unreadable. Three types result: Service, Service.Endpoint and Extra.
        val resolution = resolveSchemaReferences(references) { files[it.location] }
        assertEquals(emptyList(), resolution.diagnostics)
        assertEquals(3, resolution.schema!!.typeCount)
        // A parsed document exposes the same references as the standalone scan.
        assertEquals(references, Kon.parseOrThrow(source, "app.kon").schemaReferences)
    }

    @Test
    fun schemaFilesAreKnownByNameAndValidatedAgainstTheMetaSchema() {
        // A file is a definition when it is named exactly schema.kon or ends in .schema.kon.
        assertTrue(KonSchemaFiles.isDefinition("schema.kon"))
        assertTrue(KonSchemaFiles.isDefinition("service.schema.kon"))
        assertFalse(KonSchemaFiles.isDefinition("service.kon"))
        assertEquals(emptyList(), KonSchemaFiles.validate(Kon.parseOrThrow(schemaDocument), "service.schema.kon"))
        // `types` is not a property the meta-schema declares, so it is rejected as unknown.
        val notASchema = KonSchemaFiles.validate(Kon.parseOrThrow("Schema { types = 1 }"), "x.schema.kon")
        assertEquals(listOf(KonErrorCode.E_UNKNOWN_PROPERTY), notASchema.map { it.code })
        // External types are allowed in a named schema file, but not in the directory's schema.kon.
        val external = Kon.parseOrThrow("Schema { type { name = \"A\", fields { name = \"b\", type = \"lib.B\" } } }")
        assertEquals(emptyList(), KonSchemaFiles.validate(external, "a.schema.kon"))
        assertEquals(listOf(KonErrorCode.E_SCHEMA_TYPE_REF), KonSchemaFiles.validate(external, "schema.kon").map { it.code })
    }

    @Test
    fun theBuilderReportsConflictsCollisionsAndBadReferences() {
        // Each case yields exactly one code: a repeated type, a nested type repeated through an
        // extension, and a repeated field, whether in one declaration or added again by an
        // extension.
        assertEquals(listOf(KonErrorCode.E_TYPE_CONFLICT), codes { type("A") { }; type("A") { } })
        assertEquals(listOf(KonErrorCode.E_TYPE_CONFLICT), codes { type("A") { type("B") { } }; extend("A") { type("B") { } } })
        assertEquals(listOf(KonErrorCode.E_FIELD_CONFLICT), codes { type("A") { field("x", "Int"); field("x", "Long") } })
        assertEquals(listOf(KonErrorCode.E_FIELD_CONFLICT), codes { type("A") { field("x", "Int") }; extend("A") { field("x", "Int") } })
        // Names differing only in case collide, matching the case-insensitive lookup used
        // elsewhere.
        assertEquals(listOf(KonErrorCode.E_CASE_COLLISION), codes { type("Abc") { }; type("ABC") { } })
        // Both bad references are reported, an unknown type and an unclosed generic, so the
        // builder collects errors rather than stopping at the first.
        assertEquals(listOf(KonErrorCode.E_SCHEMA_TYPE_REF, KonErrorCode.E_SCHEMA_TYPE_REF),
            codes { type("A") { field("x", "Missing"); field("y", "List<Int") } })
        assertEquals(listOf(KonErrorCode.E_SCHEMA_BUILTIN_EXTEND, KonErrorCode.E_SCHEMA_BUILTIN_EXTEND),
            codes { extend("string") { }; extend("List") { } })
        assertEquals(listOf(KonErrorCode.E_SCHEMA_UNKNOWN_FQN), codes { extend("Nowhere") { } })
        // Three declarations of A give two conflicts; the message shows the first and counts the
        // rest as "+1 more".
        val failure = assertFailsWith<KonParseException> { buildSchemaSet { type("A") { }; type("A") { }; type("A") { } } }
        assertEquals("KON schema failed: schema:1:1: error: type 'A' is already declared (E_TYPE_CONFLICT) (+1 more diagnostics)", failure.message)
    }

    @Test
    fun simpleNamesResolveThroughTheEnclosingScopesOnly() {
        // From B, `C` resolves as a type in the enclosing A, `Top` at top level, and `A.D.E` by
        // its full path. The six types are A, A.B, A.C, A.D, A.D.E and Top.
        val set = buildSchemaSet {
            type("A") {
                type("B") { field("c", "C"); field("top", "Top"); field("dotted", "A.D.E") }
                type("C") { }
                type("D") { type("E") { } }
            }
            type("Top") { }
        }
        assertEquals(6, set.typeCount)
        // E sits inside sibling D, not in any scope enclosing B, so the simple name fails.
        assertEquals(listOf(KonErrorCode.E_SCHEMA_TYPE_REF), codes { type("A") { type("B") { field("e", "E") }; type("D") { type("E") { } } } })
    }

    @Test
    fun theLoaderRejectsMalformedSchemaDocuments() {
        // Exactly one Schema root is required. A type entry needs exactly one of `name` or `fqn`,
        // a `name` must have no dots, and an `fqn` must have no empty segments.
        assertEquals(listOf(KonErrorCode.E_SCHEMA_INVALID), loadCodes("Schema { }\nSchema { }"))
        assertEquals(listOf(KonErrorCode.E_SCHEMA_INVALID), loadCodes("Model { }"))
        assertEquals(listOf(KonErrorCode.E_SCHEMA_NAME_FQN), loadCodes("Schema { type { name = \"A\", fqn = \"A\" } }"))
        assertEquals(listOf(KonErrorCode.E_SCHEMA_NAME_FQN), loadCodes("Schema { type { fields = [] } }"))
        assertEquals(listOf(KonErrorCode.E_SCHEMA_INVALID), loadCodes("Schema { type { name = \"a.B\" } }"))
        assertEquals(listOf(KonErrorCode.E_SCHEMA_INVALID), loadCodes("Schema { type { fqn = \"a..B\" } }"))
        // Field entries must be objects; an empty entry lacks both name and type, giving two
        // diagnostics.
        assertEquals(listOf(KonErrorCode.E_SCHEMA_INVALID), loadCodes("Schema { type { name = \"A\", fields = [1] } }"))
        assertEquals(listOf(KonErrorCode.E_SCHEMA_INVALID, KonErrorCode.E_SCHEMA_INVALID),
            loadCodes("Schema { type { name = \"A\", fields { } } }"))
    }

    @Test
    fun rootsMustBeTypedKnownTopLevelTypes() {
        // Both roots fail: one object has no type name and the other is a scalar.
        val untyped = config.validate(KonDocument(listOf(KonObject(null, emptyList()), KonInt(1))))
        assertEquals(listOf(KonErrorCode.E_ROOT_TYPE, KonErrorCode.E_ROOT_TYPE), untyped.map { it.code })
        assertEquals(listOf(KonErrorCode.E_UNKNOWN_TYPE), validationCodes("Missing { }"))
        // Nested types cannot be roots, even when named in full.
        assertEquals(listOf(KonErrorCode.E_ROOT_TYPE), validationCodes("Config.Server { host = \"h\" }"))
        // `other` resolves to Other, so the only error is its missing `id`.
        assertEquals(listOf(KonErrorCode.E_MISSING_FIELD), validationCodes("other { }"))
    }

    @Test
    fun fieldsMustBePresentUnlessNullableOrListAndValuesMustBeAssignable() {
        assertEquals(listOf("field 'name' is missing", "field 'port' is missing"),
            config.validate(Kon.parseOrThrow("Config { }")).map { it.message })
        val base = "Config { name = \"x\", port = 1"
        assertEquals(listOf(KonErrorCode.E_NULL_NOT_ALLOWED), validationCodes("Config { name = null, port = 1 }"))
        assertEquals(emptyList(), validationCodes("$base, ratio = null, main = null }"))
        // 3000000000 exceeds the Int maximum of 2147483647, so it is a range error; `1L` carries a
        // Long suffix and is not assignable to Int.
        assertEquals(listOf(KonErrorCode.E_RANGE), validationCodes("$base, ratio = 3000000000 }"))
        assertEquals(listOf(KonErrorCode.E_ASSIGNABILITY), validationCodes("$base, ratio = 1L }"))
        assertEquals(listOf(KonErrorCode.E_ASSIGNABILITY), validationCodes("$base, tags = [\"a\", 1] }"))
        // The same value 1 fails for the Long field once it is marked as suffixed, so only
        // unsuffixed integers are accepted for Long.
        val suffixed = KonObject("Config", listOf(KonProperty("name", KonString("x")), KonProperty("port", KonInt(1, unsuffixed = false))))
        assertEquals(listOf(KonErrorCode.E_ASSIGNABILITY), config.validate(KonDocument(listOf(suffixed))).map { it.code })
        // An Other object is not assignable to a field of type Server.
        assertEquals(listOf(KonErrorCode.E_ASSIGNABILITY), validationCodes("$base, main = Other { id = 1 } }"))
    }

    @Test
    fun blocksAreTypedByTheirFieldAndConstructionsResolveFromTheEnclosingScope() {
        val base = "Config { name = \"x\", port = 1"
        // A single block for a list field still becomes a one-element list of Config.Server.
        val single = config.validateDocument(Kon.parseOrThrow("$base\n server { host = \"a\" } }"))
        val server = (single.document!!.roots.single() as KonObject).propertyValue("server") as KonList
        assertEquals("Config.Server", (server.elements.single() as KonObject).typeName)
        // Repeating a block is only allowed for list fields; for the object field `main` it is a
        // duplicate.
        assertEquals(listOf(KonErrorCode.E_DUPLICATE_PROPERTY), validationCodes("$base\n main { host = \"a\" }\n main { host = \"b\" } }"))
        // Blocks are allowed only where the field's type is an object type or a list of one; Int?
        // and List<String> reject them.
        assertEquals(listOf(KonErrorCode.E_BLOCK_NOT_ALLOWED), validationCodes("$base\n ratio { } }"))
        assertEquals(listOf(KonErrorCode.E_BLOCK_NOT_ALLOWED), validationCodes("$base\n tags { } }"))
        // Inside Config, the constructor `Server` resolves through the enclosing scope just as the
        // qualified `Config.Server` does.
        assertEquals(emptyList(), validationCodes("$base, server = [Server { host = \"a\" }, Config.Server { host = \"b\" }] }"))
        assertEquals(listOf(KonErrorCode.E_UNKNOWN_TYPE), validationCodes("$base, main = Nope { } }"))
    }

    @Test
    fun onlyLeadingSchemaLinesWithAcceptedLocationsAreReferences() {
        // A byte-order mark and a block comment may come before the references, and extra spaces
        // after `//` are allowed. The http, file:, user-info and empty locations are each
        // rejected. The line after the root `A { }` is ignored without a diagnostic.
        val (references, diagnostics) = schemaReferences(
            "\uFEFF/* c */\n//   schema: ../shared/a.kon\n// schema: http://x/a.kon\n// schema: file:/a.kon\n" +
                "// schema: https://user@x/a.kon\n// schema:\nA { }\n// schema: late.kon",
            "doc.kon",
        )
        assertEquals(listOf("../shared/a.kon"), references.map { it.location })
        assertEquals(2, references.single().span.line)
        assertEquals(listOf(3, 4, 5, 6), diagnostics.map { it.span.line })
        assertTrue(diagnostics.all { it.code == KonErrorCode.E_SCHEMA_REFERENCE })
    }

    @Test
    fun unreadableUnparseableAndMetaInvalidSchemasAreReported() {
        // All three references share one span, so they differ only by location.
        val references = listOf("gone.kon", "broken.kon", "invalid.kon").map { KonSchemaReference(it, kon.diagnostics.KonSpan("doc.kon", 1, 1)) }
        val files = mapOf("broken.kon" to "Schema {", "invalid.kon" to "Schema { type = 1 }")
        // `gone.kon` makes the reader return null, `broken.kon` fails to parse, and `invalid.kon`
        // fails the meta-schema. With any failure, no schema is produced.
        val resolution = resolveSchemaReferences(references) { files[it.location] }
        assertNull(resolution.schema)
        assertEquals(
            listOf("cannot resolve schema 'gone.kon'", "invalid schema 'broken.kon'", "invalid schema 'invalid.kon'"),
            resolution.diagnostics.map { it.message.substringBefore(":") },
        )
        // Reading the same reference twice declares A twice, and the clash is reported as a
        // reference error.
        val conflicting = resolveSchemaReferences(references.take(1) + references.take(1)) { "Schema { type { name = \"A\" } }" }
        assertEquals(listOf(KonErrorCode.E_SCHEMA_REFERENCE), conflicting.diagnostics.map { it.code })
        // With no references, no schema is produced.
        assertNull(resolveSchemaReferences(emptyList()) { null }.schema)
    }
}
