package kon.tree

import kon.diagnostics.KonSpan

/** Concrete syntax tree node. */
sealed interface CstNode {
  /**
   * Every node, including constructions and object literals, reports its source span.
   */
  val span: KonSpan
}
