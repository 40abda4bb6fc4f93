package kon.tree

import kon.diagnostics.KonSpan

/** A member of an object literal: property or block. */
sealed interface CstMember : CstNode {
  /**
   * Shared by CstProperty and CstBlockMember.
   */
  val name: String
  val nameSpan: KonSpan
  val kdoc: String?
}
