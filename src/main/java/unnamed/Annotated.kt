/*
 * Declares an item that exposes the list of annotations attached to it.
 */
package unnamed

public interface AnnotatedItem {
    val annotations: List<Annotation>
}
