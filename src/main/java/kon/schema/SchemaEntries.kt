package kon.schema

import java.util.LinkedHashMap

/** Indexes schema entries by lowercased FQN; first occurrence wins. */
internal fun indexByLowerFqn(entries: List<SchemaTypeEntry>): Map<String, SchemaTypeEntry> {
    val index = LinkedHashMap<String, SchemaTypeEntry>()
    for (entry in entries) {
        // A later FQN differing only in letter case is dropped.
        index.putIfAbsent(entry.fqn.lowercase(), entry)
    }
    return index
}
