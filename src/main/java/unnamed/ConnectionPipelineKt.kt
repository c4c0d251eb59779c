/*
 * Launches a coroutine that copies bytes from reader0 to writer0 through one reused buffer until
 * the reader reports end of input; skipCancels only delegates here. A write failure does not stop
 * the loop. Any other failure closes the writer with that cause and is rethrown. The writer is
 * closed on every exit.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

public fun skipCancels(scope: CoroutineScope, reader: ByteReadChannel, writer: ByteWriteChannel): Job =
    launchSkipCancels(scope, reader, writer)

public fun launchSkipCancels(
    scope0: CoroutineScope,
    reader0: ByteReadChannel,
    writer0: ByteWriteChannel
): Job =
    scope0.launch {
        try {
            val pool = fp.a()
            val buffer = pool.x()
            try {
                while (true) {
                    buffer.clear()
                    // A negative count from readAvailable marks end of input and ends the loop
                    // normally.
                    if (reader0.readAvailable(buffer) < 0) {
                        break
                    }
                    // flip limits the buffer to the bytes just read before it is passed to B.
                    buffer.flip()
                    try {
                        writer0.B(buffer)
                    } catch (ignored: Throwable) {
                        // The output failed: drain the input and keep reading
                        reader0.awaitRemaining()
                    }
                }
            } finally {
                // Runs even when the loop throws, so i0 gets the buffer back on every exit.
                pool.i0(buffer)
            }
        } catch (t: Throwable) {
            writer0.close(t)
            throw t
        } finally {
            writer0.closeQuietly()
        }
    }
