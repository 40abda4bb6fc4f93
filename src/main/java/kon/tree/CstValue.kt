package kon.tree

/** A value in property/list position: literal token, construction, or list. */
sealed interface CstValue
