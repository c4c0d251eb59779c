/*
 * Accepts writes by skipping byteCount bytes of source so they count as consumed, and returns
 * qq2.NONE as its timeout.
 */
package unnamed

/**
 * 空 Sink，丢弃任何输出
 */
class NullSink : bf2 {
    override fun write(source: an, byteCount: Long) {
        // 直接丢弃所有输入字节
        source.skip(byteCount)
    }

    override fun flush() {
        // 什么都不做
    }

    override fun close() {
        // 什么都不做
    }

    override fun timeout(): qq2 = qq2.NONE
}
