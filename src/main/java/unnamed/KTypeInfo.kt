/*
 * Describes a type through its classifier, its argument projections and its annotations.
 */
package unnamed

import kotlin.reflect.KTypeProjection

public interface KTypeInfo : Annotated {
    public val classifier: TypeClassifier?

    public val arguments: List<KTypeProjection>
}
