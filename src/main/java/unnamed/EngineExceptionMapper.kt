/*
 * Each function wraps a byte channel in a conversion channel built from the request and copies
 * data through it in a writer coroutine; when BuildFlags.isVerbose() is true, the original channel
 * is returned unchanged.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

public fun CoroutineScope.mapInputExceptions(
    input: ByteReadChannel,
    request: CallData,
): ByteReadChannel {
    if (BuildFlags.isVerbose()) return input

    val conversion = createConversionChannel(request)

    launchWriter(channel = conversion) {
        try {
            input.copyTo(conversion)
        } catch (cause: Throwable) {
            // If the copy fails, the source input is cancelled with the same cause.
            input.cancel(cause)
        }
    }

    return conversion
}

public fun CoroutineScope.mapOutputExceptions(
    output: ByteWriteChannel,
    request: CallData,
): ByteWriteChannel {
    if (BuildFlags.isVerbose()) return output

    val conversion = createConversionChannel(request)

    launchWriter(channel = conversion) {
        try {
            conversion.copyAndClose(output)
        } catch (cause: Throwable) {
            // If the copy fails, the conversion channel is closed with the cause.
            conversion.close(cause)
        }
    }

    return conversion
}
