package kon.tree

import kon.diagnostics.KonSpan

/** A block member: `name { member* }` */
class CstBlockMember(
  override val name: String,
  override val nameSpan: KonSpan,
  val body: CstObjectLiteral,
  override val kdoc: String?,
  override val span: KonSpan,
) : CstMember
