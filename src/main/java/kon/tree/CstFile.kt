package kon.tree

/** A parsed file: its root constructions. */
class CstFile(val roots: List<CstConstruction>)
