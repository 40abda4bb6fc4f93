/*
 * Sealed root of the value model, so exhaustive `when` over values needs no else branch.
 */
package kon.model

sealed interface KonValue
