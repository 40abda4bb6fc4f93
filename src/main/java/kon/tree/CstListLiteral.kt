package kon.tree

import kon.diagnostics.KonSpan

/** `[ ... ]` */
class CstListLiteral(val elements: List<CstValue>, val span: KonSpan) : CstValue
