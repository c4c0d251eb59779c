/*
 * Writes one "-> key: value" line per header, sorted by key, with each key's values joined by ";
 * ".
 */
package unnamed

fun Appendable.writeHeader(key: String, value: String) {
    append("-> $key: $value").append('\n')
}

fun Appendable.writeHeaders(headers: Set<Map.Entry<String, List<String>>>) {
    headers.toList().sortedBy { it.key }.forEach { (key, values) ->
        writeHeader(key, values.joinToString(separator = "; "))
    }
}
