/*
 * Sealed result of an assignability check: Assignable or NotAssignable.
 */
package kon.validate

sealed interface Assignability
