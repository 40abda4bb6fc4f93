/*
 * Singleton KonValue for null; as a data object, it gets a readable toString and value-based
 * equality.
 */
package kon.model

data object KonNull : KonValue
