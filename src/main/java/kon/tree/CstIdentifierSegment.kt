package kon.tree

import kon.diagnostics.KonSpan

/** An identifier segment of a construction path. */
class CstIdentifierSegment(override val name: String, override val span: KonSpan) : CstPathSegment
