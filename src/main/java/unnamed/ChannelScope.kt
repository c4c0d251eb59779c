/*
 * Extends CoroutineScope so implementers also expose a channel of type no.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope

interface ChannelScope : CoroutineScope{
    val channel : no
}
