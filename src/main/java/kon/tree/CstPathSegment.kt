package kon.tree

import kon.diagnostics.KonSpan

/** One segment of a construction path. */
sealed interface CstPathSegment {
  /**
   * This is not a CstNode, so segments stay outside the node hierarchy.
   */
  val name: String
  val span: KonSpan
}
