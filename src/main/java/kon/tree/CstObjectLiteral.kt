package kon.tree

import kon.diagnostics.KonSpan

/** `{ member* }` */
class CstObjectLiteral(val members: List<CstMember>, override val span: KonSpan) : CstNode
