/*
 * Subclasses CallableReferenceBase with three constructors that forward arity, receiver, owner
 * class, name, signature and flags to the base, using NO_RECEIVER when no receiver is passed.
 */
package unnamed

import kotlin.jvm.internal.CallableReference

open class CallableAdapter : CallableReferenceBase {
    /**
     * The owner is read by casting o to ClassBasedContainer, which throws if o is another kind;
     * flags become 0 for a ClassDeclaration and 1 otherwise.
     */
    constructor(
        arity: Int,
        o: KDeclaration,
        name: String,
        signature: String,
    ) : super(
        arity,
        CallableReference.NO_RECEIVER,
        (o as ClassBasedContainer).owner,
        name,
        signature,
        if (o !is ClassDeclaration<*>) 1 else 0,
    )

    constructor(
        i: Int,
        receiver: Any?,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
    ) : super(i, receiver, owner, name, signature, flags)

    constructor(
        i: Int,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
    ) : super(i, CallableReference.NO_RECEIVER, owner, name, signature, flags)
}
