package kon.model

/**
 * Compares two values by semantic KON structure. Properties with explicit `null` values are ignored.
 * Property names, property order, list order, and scalar value kinds are still significant; ints
 * are compared by value only.
 *
 * @param other The value to compare with.
 * @return `true` when both values are equivalent.
 */
fun KonValue.isEquivalentTo(other: KonValue): Boolean = when {
    this is KonObject && other is KonObject -> equivalentObjects(this, other)
    this is KonList && other is KonList -> elements.size == other.elements.size &&
        elements.indices.all { elements[it].isEquivalentTo(other.elements[it]) }
    // The unsuffixed flag is ignored, so KonInt(5, true) matches KonInt(5, false).
    this is KonInt && other is KonInt -> value == other.value
    else -> this == other
}

/** Structural equivalence for parsed documents; only the roots are compared. */
fun KonDocument.isEquivalentTo(other: KonDocument): Boolean =
    roots.size == other.roots.size &&
        roots.indices.all { rootsAreEquivalent(roots[it], other.roots[it]) }

/**
 * Compares root values, matching present object type names case-insensitively. Absent and named
 * roots still differ, and property names/order remain fully significant.
 */
private fun rootsAreEquivalent(left: KonValue, right: KonValue): Boolean {
    if (left is KonObject && right is KonObject) {
        val leftName = left.typeName
        val rightName = right.typeName
        // Names are compared only when both are present; two absent names also match.
        if (leftName != null && rightName != null) {
            if (!leftName.equals(rightName, ignoreCase = true)) return false
        } else if (leftName != rightName) {
            return false
        }
    }
    return left.isEquivalentTo(right)
}

/**
 * Type names are not compared here, so nested objects match regardless of them.
 */
private fun equivalentObjects(left: KonObject, right: KonObject): Boolean {
    // Nulls are dropped before pairing by index, so {a = null, b = 1} matches {b = 1}.
    val leftProperties = left.properties.filterNot { it.value is KonNull }
    val rightProperties = right.properties.filterNot { it.value is KonNull }
    return leftProperties.size == rightProperties.size &&
        leftProperties.indices.all {
            leftProperties[it].name == rightProperties[it].name &&
                leftProperties[it].value.isEquivalentTo(rightProperties[it].value)
        }
}
