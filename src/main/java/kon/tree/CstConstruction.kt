package kon.tree

import kon.diagnostics.KonSpan

/** Construction: `Path.Segments{ members }` */
class CstConstruction(
  val path: List<CstPathSegment>,
  val body: CstObjectLiteral,
  val kdoc: String?,
  override val span: KonSpan,
) : CstNode, CstValue
