package kon.tooling

/** Hover content over a character range. */
public data class KonEditorHover(
    val detail: String?,
    val documentation: String?,
    val start: Int,
    val end: Int,
)
