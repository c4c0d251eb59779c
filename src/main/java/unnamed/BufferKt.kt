package unnamed

import java.io.EOFException

/** The 16 digits of hexadecimal notation. */
val HEX_DIGITS = "0123456789abcdef".asUtf8ToByteArray()

/** Attaches the cursor to this buffer for reading and writing. */
internal fun Buffer2.commonReadAndWriteUnsafe(unsafeCursor: Buffer2.UnsafeCursor): Buffer2.UnsafeCursor {
    val cursor = resolveDefaultParameter(unsafeCursor)
    check(cursor.buffer == null) { "already attached to a buffer" }
    cursor.buffer = this
    cursor.readWrite = true
    return cursor
}

/**
 * Returns true if the bytes starting at [segmentPos] in [segment], continuing into the following
 * segments, equal `bytes[bytesOffset until bytesLimit]`.
 */
internal fun rangeEquals(segment: BufferSegment, segmentPos: Int, bytes: ByteArray, bytesOffset: Int, bytesLimit: Int): Boolean {
    var repeatSegment = segment
    var repeatSegmentPos = segmentPos

    var segmentLimit: Int
    var data: ByteArray
    segmentLimit = repeatSegment.limit
    data = repeatSegment.data
    for (i in bytesOffset until bytesLimit) {
        if (repeatSegmentPos == segmentLimit) {
            repeatSegment = repeatSegment.next!!
            data = repeatSegment.data
            repeatSegmentPos = repeatSegment.pos
            segmentLimit = repeatSegment.limit
        }
        if (data[repeatSegmentPos] != bytes[i]) return false
        repeatSegmentPos++
    }

    return true
}

/**
 * Reads a line of [newline] bytes and consumes its line terminator, which is "\r\n" when the
 * byte before [newline] is '\r' and a single byte otherwise.
 */
@Throws(EOFException::class)
internal fun Buffer2.readUtf8Line(newline: Long): String {
    if (newline > 0L && get(newline - 1) == '\r'.code.toByte()) {
        // Read everything until '\r\n', then skip the '\r\n'.
        val result = readUtf8(newline - 1)
        skip(2L)
        return result
    }
    // Read everything until '\n', then skip the '\n'.
    val result = readUtf8(newline)
    skip(1L)
    return result
}

/**
 * Walks the trie of [options] over the bytes at the start of this buffer. Returns the index of the
 * selected option, the last matching prefix option (or -1) on a mismatch, or -2 when
 * [selectTruncated] is set and the buffer ends before the walk is complete.
 */
internal fun Buffer2.selectPrefix(options: Options, selectTruncated: Boolean = false): Int {
    val headSegment = head ?: return if (selectTruncated) -2 else -1

    var segment: BufferSegment? = headSegment
    var data = headSegment.data
    var pos = headSegment.pos
    var limit = headSegment.limit

    val trie = options.trie
    var triePos = 0
    var prefixIndex = -1

    navigateTrie@ while (true) {
        val scanOrSelect = trie[triePos++]
        val possiblePrefixIndex = trie[triePos++]
        if (possiblePrefixIndex != -1) {
            prefixIndex = possiblePrefixIndex
        }

        val nextStep: Int

        if (segment == null) {
            break@navigateTrie
        } else if (scanOrSelect < 0) {
            // Scan: compare a run of bytes against the trie.
            val trieLimit = triePos + -1 * scanOrSelect
            while (true) {
                val byte = data[pos++].toInt() and 0xff
                if (byte != trie[triePos++]) return prefixIndex
                val scanComplete = triePos == trieLimit

                // Move on to the next segment when this one is used up.
                if (pos == limit) {
                    segment = segment!!.next!!
                    pos = segment.pos
                    data = segment.data
                    limit = segment.limit
                    if (segment === headSegment) {
                        if (!scanComplete) break@navigateTrie
                        segment = null
                    }
                }

                if (scanComplete) {
                    nextStep = trie[triePos]
                    break
                }
            }
        } else {
            // Select: look the next byte up among the trie's choices.
            val selectChoiceCount = scanOrSelect
            val byte = data[pos++].toInt() and 0xff
            val selectLimit = triePos + selectChoiceCount
            while (true) {
                if (triePos == selectLimit) return prefixIndex
                if (byte == trie[triePos]) {
                    nextStep = trie[triePos + selectChoiceCount]
                    break
                }
                triePos++
            }

            // Move on to the next segment when this one is used up.
            if (pos == limit) {
                segment = segment.next!!
                pos = segment.pos
                data = segment.data
                limit = segment.limit
                if (segment === headSegment) {
                    segment = null
                }
            }
        }

        if (nextStep >= 0) return nextStep
        triePos = -nextStep
    }

    if (selectTruncated) return -2
    return prefixIndex
}
