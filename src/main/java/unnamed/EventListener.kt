/*
 * Callback contract for receiving Event objects, one call per event.
 */
package unnamed

interface EventListener {

    fun onEvent(event: Event)

}
