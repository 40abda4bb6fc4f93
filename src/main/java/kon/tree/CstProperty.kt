package kon.tree

import kon.diagnostics.KonSpan

/** A property: `name: value`; the value is a literal, construction, or list. */
class CstProperty(
  override val name: String,
  override val nameSpan: KonSpan,
  val value: CstValue,
  override val kdoc: String?,
  override val span: KonSpan,
) : CstMember
