/*
 * Each decorate extension passes its receiver and the given content into a wrapper of the
 * receiver's own type.
 */
package unnamed

fun rs0.decorate(content: no): rs0 = b80(c(), content, this)

fun iu0.decorate(content: no): iu0 = e80(b(), content, this)
