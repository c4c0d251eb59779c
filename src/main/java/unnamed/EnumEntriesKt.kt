/*
 * Turns an enum's entries array into a df0 by wrapping it in ff0.
 */
package unnamed

fun <E : Enum<E>> enumEntries(entries: Array<E>): df0<E> = ff0(entries)
