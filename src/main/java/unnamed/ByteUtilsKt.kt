/*
 * Byte helpers that check and compare byte ranges, swap between sentinels and real values, reverse
 * byte order and format hex through the HexDigits lookup.
 */
package unnamed

internal val defaultUnsafeCursor = an.c()

@PublishedApi
internal val missingIntValue = -1234567890

@PublishedApi
internal fun rangeEquals(a: ByteArray, aOffset: Int, b: ByteArray, bOffset: Int, byteCount: Int): Boolean {
    // There are no bounds checks, so callers must keep both ranges inside their arrays; a
    // byteCount of 0 returns true.
    for (i in 0 until byteCount) {
        if (a[i + aOffset] != b[i + bOffset]) return false
    }
    return true
}

@PublishedApi
internal fun checkOffsetAndCount(size: Long, offset: Long, byteCount: Long) {
    // The OR of two Longs is negative if either one is, and size - offset avoids overflowing
    // offset + byteCount; for example size 10, offset 4, byteCount 7 throws because 6 < 7.
    if ((offset or byteCount) < 0 || offset > size || size - offset < byteCount) {
        throw ArrayIndexOutOfBoundsException("size=$size offset=$offset byteCount=$byteCount")
    }
}

@PublishedApi
internal fun so.readIntOrDefault(defaultValue: Int): Int = when (defaultValue) {
    // The sentinel default means no value was supplied, so the receiver's w() is used instead.
    missingIntValue -> w()
    else -> defaultValue
}

/**
 * Only the shared default instance is replaced by a fresh an.c; any other argument is returned
 * unchanged.
 */
@PublishedApi
internal fun resolveUnsafeCursor(unsafeCursor: an.c): an.c =
    if (unsafeCursor === defaultUnsafeCursor) an.c() else unsafeCursor

/**
 * For example, 0x12345678 becomes 0x78563412.
 */
internal fun Int.reverseBytesInt(): Int =
    (this and -0x1000000 ushr 24) or
        (this and 0xff0000 ushr 8) or
        (this and 0xff00 shl 8) or
        (this and 0xff shl 24)

internal fun Short.reverseBytesShort(): Short {
    val s = toInt() and 0xffff
    return ((s and 0xff) shl 8 or ((s and 0xff00) ushr 8)).toShort()
}

@PublishedApi
internal fun Byte.byteToHexString(): String {
    val result = CharArray(2)
    result[0] = HexDigits[(this.toInt() shr 4) and 0xf]
    result[1] = HexDigits[this.toInt() and 0xf]
    return result.concatToString()
}

@PublishedApi
internal fun Int.intToHexString(): String {
    // Zero returns early because the trimming loop below could otherwise skip all eight digits.
    if (this == 0) return "0"
    var firstHexDigit = 0
    val result = CharArray(8)
    result[0] = HexDigits[(this shr 28) and 0xf]
    result[1] = HexDigits[(this shr 24) and 0xf]
    result[2] = HexDigits[(this shr 20) and 0xf]
    result[3] = HexDigits[(this shr 16) and 0xf]
    result[4] = HexDigits[(this shr 12) and 0xf]
    result[5] = HexDigits[(this shr 8) and 0xf]
    result[6] = HexDigits[(this shr 4) and 0xf]
    result[7] = HexDigits[this and 0xf]

    // Skips leading '0' characters, so for 0x1F0 at most the top five positions are trimmed.
    while (firstHexDigit < result.size && result[firstHexDigit] == '0') {
        firstHexDigit++
    }
    return result.concatToString(endIndex = result.size, startIndex = firstHexDigit)
}
