package kon.tooling

/** Editor completion item. */
data class KonEditorCompletion(
    /** Shown in the completion list. */
    val label: String,
    /** Inserted when accepted. */
    val text: String,
    val detail: String,
    val documentation: String?,
    val start: Int,
    val end: Int,
    val isType: Boolean,
)
