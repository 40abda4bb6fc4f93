package kon.tree

import kon.lexer.Token

/** A scalar literal value held by its token. */
class CstLiteralValue(val token: Token) : CstValue
