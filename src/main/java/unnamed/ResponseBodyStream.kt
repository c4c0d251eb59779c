/*
 * Passes reads straight through to the wrapped InputStream. On close, it also closes the response
 * of the pipeline's call.
 */
package unnamed

import java.io.InputStream

class ResponseBodyStream(
    val label: InputStream,
    val pipeline: PipelineContext<HttpResponseContainer, ClientCall>) : InputStream () {
        /**
         * The wrapped stream is closed before the response. If label.close throws, closeResponse
         * is never reached.
         */
        override fun close() {
            super.close()
            label.close()

            pipeline.context.response.closeResponse()
        }

        override fun available(): Int {
            return label.available()
        }

        override fun read(): Int {
            return label.read()
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            return label.read(b, off, len)
        }
}
