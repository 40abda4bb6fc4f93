package kon.model

/**
 * Returns the first property with [name] if it exists, or `null` otherwise.
 *
 * @param name The property name to look up.
 * @return The matching property, or `null`.
 */
fun KonObject.property(name: String): KonProperty? =
    properties.firstOrNull { it.name == name }

/** Returns the value of [name], or `null` when the property is absent. */
fun KonObject.propertyValue(name: String): KonValue? =
    property(name)?.value

/** Returns the nested object value of [name], or `null` when the property is absent or has another
 *  value kind. */
fun KonObject.objectValue(name: String): KonObject? =
    propertyValue(name) as? KonObject

/** Returns the list value of [name] as its element values, or `null` when the property is absent or
 *  has another value kind. */
fun KonObject.listValue(name: String): List<KonValue>? =
    (propertyValue(name) as? KonList)?.elements

/** Returns the string value of [name], or `null` when the property is absent or has another value
 *  kind. */
fun KonObject.stringValue(name: String): String? =
    (propertyValue(name) as? KonString)?.value

/** Returns the [Boolean] value of [name], or `null` when the property is absent or has another
 *  value kind. */
fun KonObject.booleanValue(name: String): Boolean? =
    (propertyValue(name) as? KonBoolean)?.value

/** Returns the [Int] value of [name], or `null` when the property is absent or has another value
 *  kind. */
fun KonObject.intValue(name: String): Int? =
    (propertyValue(name) as? KonInt)?.value

/** Returns the [Long] value of [name], or `null` when the property is absent or has another value
 *  kind. */
fun KonObject.longValue(name: String): Long? =
    (propertyValue(name) as? KonLong)?.value

/** Returns the [Float] value of [name], or `null` when the property is absent or has another value
 *  kind. */
fun KonObject.floatValue(name: String): Float? =
    (propertyValue(name) as? KonFloat)?.value

/** Returns the [Double] value of [name], or `null` when the property is absent or has another value
 *  kind. */
fun KonObject.doubleValue(name: String): Double? =
    (propertyValue(name) as? KonDouble)?.value

/** Returns a char value's code point, or `null` when the property is absent or has another kind. */
fun KonObject.charValue(name: String): Int? =
    (propertyValue(name) as? KonChar)?.codePoint

/** Returns the KDoc comment attached to [name], or `null` if the property is absent or has no
 *  KDoc. */
fun KonObject.kdocOf(name: String): String? =
    property(name)?.kdoc
