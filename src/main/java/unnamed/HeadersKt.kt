package unnamed

import io.ktor.http.Headers
import io.ktor.http.HeadersBuilder

internal fun headersEqual(left: Set<Map.Entry<String, List<String>>>, right: Set<Map.Entry<String, List<String>>>): Boolean =
    left == right

/**
 * Mixes the entries into the caller's seed with the usual 31 multiplier.
 */
internal fun headersHashCode(entries: Set<Map.Entry<String, List<String>>>, seed: Int): Int =
    seed * 31 + entries.hashCode()

/**
 * Gives one pair per value, so a name with two values yields two pairs and a name with none yields
 * none.
 */
public fun Headers.toPairs(): List<Pair<String, String>> =
    entries().flatMap { (name, values) -> values.map { name to it } }

public fun HeadersBuilder.appendHeaders(builder: HeadersBuilder): HeadersBuilder {
    for ((key, value) in builder.entries()) {
        appendAll(key, value)
    }
    // Returns the receiver so calls can be chained.
    return this
}
