/*
 * Parses a query string into Parameters. parse hands a builder from parametersOf to parseParams,
 * which scans for '&' and for the first '=' of each segment and calls parsePair once per segment.
 * parsePair trims whitespace with trimStart and trimEnd, optionally decodes, and appends the key
 * with its value, or with no values when there is no '='. For example, "a=1&b" yields a→"1", then
 * b with empty values. At most limit segments are handed to parsePair.
 */
@file:JvmName("QueryParser")

package unnamed

public fun parse(
    query: String,
    start: Int = 0,
    limit: Int = 1000,
    decode: Boolean = true
): Parameters = if (start > query.lastIndex) {
    // A start past the last index, which includes an empty query, returns empty Parameters without
    // building anything.
    Parameters.empty()
} else parametersOf().also { each ->
    parseParams(each, query, start, limit, decode)
}.build()

// Appends the pair found in text[start, end) to the builder; equalIndex is -1 when there is no '='.
public fun parsePair(
    each: ParamsBuilder,
    text: String,
    start: Int,
    equalIndex: Int,
    end: Int,
    decode: Boolean
) {
    if (equalIndex == -1) {
        val firstIndex = trimStart(start, end, text)
        val lastIndex = trimEnd(firstIndex, end, text)
        // A blank segment, such as the one between "&&", adds nothing.
        if (lastIndex > firstIndex) {
            val key = if (decode) text.substringDecoded(
                start = firstIndex,
                end = lastIndex,
                isQuery = false
            ) else text.substring(firstIndex, lastIndex)
            each.appendAll(key, emptyValues())
        }
        return
    }
    val keyStartIndex = trimStart(start, equalIndex, text)
    val keyEndIndex = trimEnd(keyStartIndex, equalIndex, text)
    // A blank key drops the whole pair, so "=x" adds nothing.
    if (keyEndIndex > keyStartIndex) {
        val key = if (decode) text.substringDecoded(
            start = keyStartIndex,
            end = keyEndIndex,
            isQuery = false
        ) else text.substring(keyStartIndex, keyEndIndex)
        val valueStartIndex = trimStart(equalIndex + 1, end, text)
        val valueEndIndex = trimEnd(valueStartIndex, end, text)
        val value = if (decode) text.substringDecoded(
            start = valueStartIndex,
            end = valueEndIndex,
            isQuery = true
        ) else text.substring(valueStartIndex, valueEndIndex)
        each.append(key, value)
    }
}

// Splits text on '&' from start on and adds at most limit pairs to the builder.
public fun parseParams(
    builder: ParamsBuilder,
    text: String,
    start: Int,
    limit: Int,
    decode: Boolean
) {
    // end is inclusive, so the loop stops at i == end instead of stepping past it, and the
    // trailing segment is closed with text.length.
    val end = text.lastIndex
    var equalIndex = -1
    var nextDelimiter = start
    var count = 0
    if (start <= end) {
        var i = start
        while (true) {
            // The check runs before each character, so once limit segments are added the rest of
            // the text is ignored, and a limit of 0 adds nothing.
            if (count == limit) return
            val each = text[i]
            if (each == '&') {
                parsePair(builder, text, nextDelimiter, equalIndex, i, decode)
                nextDelimiter = i + 1
                equalIndex = -1
                count += 1
            } else if (each == '=' && equalIndex == -1) {
                equalIndex = i
            }
            if (i == end) break
            i += 1
        }
    }
    // Skips the trailing segment when the limit was already reached inside the loop.
    if (count == limit) return
    parsePair(builder, text, nextDelimiter, equalIndex, text.length, decode)
}

internal fun trimEnd(start: Int, end: Int, text: CharSequence): Int {
    var i = end
    // Never moves below start, so an all-whitespace range returns start and an empty substring
    // follows.
    while (i > start && text[i - 1].isWhitespace()) i -= 1
    return i
}

internal fun trimStart(start: Int, end: Int, text: CharSequence): Int {
    var i = start
    while (i < end && text[i].isWhitespace()) i += 1
    return i
}
