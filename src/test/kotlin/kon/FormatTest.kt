/*
 * Exercises KonFormat, the kotlinx.serialization format that writes and reads KON text, using two
 * serializable data classes and an enum. The tests follow encode and decode round trips, and the
 * KotlinValue wrapper used for values that are not objects. They also cover conversion to and from
 * the KonValue model, strictness about unknown and duplicate properties, the refusal of non-finite
 * numbers and the encodeDefaults switch.
 */
package kon

import kon.model.KonInt
import kon.model.KonList
import kon.model.KonObject
import kon.model.KonProperty
import kon.model.KonString
import kon.serialization.KonFormat
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

/**
 * port has a default, so the default encoder leaves port = 80 out of the text.
 */
@Serializable
data class Server(val host: String, val port: Int = 80)

@Serializable
enum class Mode { ON, OFF }

/**
 * Puts a list, a map, an enum, a nullable, a Char, a Float and Longs into one object so that every
 * value kind passes through a single round trip; scale defaults to 1.0.
 */
@Serializable
data class Settings(
    val servers: List<Server>,
    val limits: Map<String, Long>,
    val mode: Mode,
    val note: String?,
    val mark: Char,
    val ratio: Float,
    val big: Long,
    val scale: Double = 1.0,
)

class FormatTest {
    @Test
    fun encodeToStringAndDecodeFromStringRoundTripAnObject() {
        val server = Server("api")
        val text = KonFormat.encodeToString(server)
        // Only host is written, because port still holds its default of 80.
        assertEquals("Server {\n    host = \"api\"\n}\n", text)
        assertEquals(server, KonFormat.decodeFromString<Server>(text))
        assertEquals(Server("b", 8080), KonFormat.decodeFromString<Server>("Server { host = \"b\", port = 8080 }"))
    }

    @Test
    fun everyValueKindRoundTrips() {
        val settings = Settings(
            servers = listOf(Server("a"), Server("b", 81)),
            limits = mapOf("x" to 1L, "y" to Long.MAX_VALUE),
            mode = Mode.OFF,
            note = null,
            mark = 'é',
            ratio = 0.1f,
            big = 5,
            scale = 1e-9,
        )
        val text = KonFormat.encodeToString(settings)
        // The text shows the literal form chosen for each Kotlin type: the enum as a string, the
        // Char in single quotes, the Float with an F suffix and the Long with an L suffix.
        assertTrue("mode = \"OFF\"" in text && "mark = 'é'" in text && "ratio = 0.1F" in text && "big = 5L" in text, text)
        assertEquals(settings, KonFormat.decodeFromString<Settings>(text))
        // An unsuffixed Int in the text widens to a Long property.
        assertEquals(7L, KonFormat.decodeFromString<Settings>(text.replace("big = 5L", "big = 7")).big)
    }

    @Test
    fun valuesThatAreNotObjectsAreWrappedInKotlinValue() {
        // A list has no object form, so it becomes the value property of a KotlinValue object;
        // parseToKonValue unwraps it back into the bare list.
        val text = KonFormat.encodeToString(listOf(1, 2))
        assertEquals("KotlinValue {\n    value = [1, 2]\n}\n", text)
        assertEquals(listOf(1, 2), KonFormat.decodeFromString<List<Int>>(text))
        assertEquals(KonList(listOf(KonInt(1), KonInt(2))), KonFormat.parseToKonValue(text))
        assertEquals("x", KonFormat.decodeFromString<String>(KonFormat.encodeToString("x")))
        val value = KonFormat.encodeToKonValue(Server("h"))
        assertEquals(KonObject("Server", listOf(KonProperty("host", KonString("h")))), value)
        assertEquals(Server("h"), KonFormat.decodeFromKonValue<Server>(value))
    }

    @Test
    fun unknownKeysFailUnlessIgnoredAndDuplicatesAlwaysFail() {
        val text = "Server { host = \"h\", extra = 1 }"
        // The message names the path of the offending key, $.extra.
        assertTrue(assertFailsWith<SerializationException> { KonFormat.decodeFromString<Server>(text) }.message!!.contains("Unknown property at $.extra"))
        assertEquals(Server("h"), KonFormat { ignoreUnknownKeys = true }.decodeFromString<Server>(text))
        val duplicate = KonObject("Server", listOf(KonProperty("host", KonString("a")), KonProperty("host", KonString("b"))))
        // ignoreUnknownKeys does not cover a key given twice, so the duplicate still fails.
        assertFailsWith<SerializationException> { KonFormat { ignoreUnknownKeys = true }.decodeFromKonValue<Server>(duplicate) }
        val unparsable = assertFailsWith<SerializationException> { KonFormat.decodeFromString<Server>("Server { host = 'ab' }") }
        // A KON syntax error surfaces as a SerializationException whose message embeds the
        // rendered diagnostic, with the default name document.kon and column 17, where the char
        // literal opens.
        assertEquals("Cannot read KON: document.kon:1:17: error: character literal must hold exactly one character (E_PARSE)", unparsable.message)
    }

    @Test
    fun nonFiniteNumbersAreRefusedAndDefaultsAreWrittenOnlyWhenAsked() {
        assertFailsWith<SerializationException> { KonFormat.encodeToString(Double.NaN) }
        assertFailsWith<SerializationException> { KonFormat.encodeToString(Float.POSITIVE_INFINITY) }
        // 1e400 lies beyond the Double range and is refused on decode, in line with the refusal of
        // NaN and infinity on encode.
        assertFailsWith<SerializationException> { KonFormat.decodeFromString<Double>("KotlinValue { value = 1e400 }") }
        // With encodeDefaults on, port = 80 is written even though it equals the default.
        assertEquals("Server {\n    host = \"h\"\n    port = 80\n}\n", KonFormat { encodeDefaults = true }.encodeToString(Server("h")))
    }
}
