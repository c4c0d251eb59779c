package unnamed

// Fills a packet with text chunks until it holds at least [count] bytes, then returns the first [count] of them.
fun readBytes(count: Int): ByteArray {
    val builder = mo()
    val packet = runCatching {
        while (builder.I0() < count) {
            ok2.i(builder, a30.a())
        }
        builder.H0()
    }.getOrElse {
        builder.f0()
        throw it
    }
    return ok2.b(packet, count)
}

private val HEX_DIGITS = cr.b("0123456789abcdef")

fun toHex(bytes: ByteArray): String {
    val result = CharArray(bytes.size * 2)
    var index = 0
    for (byte in bytes) {
        // Masking maps the signed byte to 0..255; without it a byte such as -91 would shift to a
        // negative index.
        val value = byte.toInt() and 0xFF
        // High nibble first, so 0xA5 becomes "a5".
        result[index++] = HEX_DIGITS[value shr 4]
        result[index++] = HEX_DIGITS[value and 0x0F]
    }
    return result.concatToString()
}
