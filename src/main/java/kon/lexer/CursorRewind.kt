/*
 * Lets a scanner return the cursor to a previously saved position.
 */
package kon.lexer

// Restores `index`, `line`, and `column`
internal fun SourceCursor.rewindTo(index: Int, line: Int, column: Int) {
    this.index = index
    this.line = line
    this.column = column
}
