/*
 * Mutable format settings, first copied from an existing format, then read by
 * KonFormat.Configured.
 */
package kon.serialization

import kotlinx.serialization.modules.SerializersModule

public class KonFormatBuilder internal constructor(from: KonFormat) {
    public var encodeDefaults: Boolean = from.encodeDefaults
    public var ignoreUnknownKeys: Boolean = from.ignoreUnknownKeys
    public var serializersModule: SerializersModule = from.serializersModule
}
