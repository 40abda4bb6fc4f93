/*
 * Holds ordered KON values; equivalence requires equal sizes, then compares elements pairwise by
 * index.
 */
package kon.model

data class KonList(val elements: List<KonValue>) : KonValue
