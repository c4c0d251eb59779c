package unnamed

import io.ktor.utils.io.pool.DefaultPool
import io.ktor.utils.io.pool.ObjectPool

/**
 * Pool of char buffers of 2048 chars, holding up to 4096 of them.
 */
internal val CharBufferPool: ObjectPool<CharArray> = object : DefaultPool<CharArray>(4 * 1024) {
    // At full capacity the pool holds 4096 × 2048 = 8,388,608 chars, about 16 MiB.
    override fun produceInstance(): CharArray = CharArray(2 * 1024)
}
