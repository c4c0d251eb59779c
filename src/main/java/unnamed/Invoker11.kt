package unnamed

import kotlin.jvm.internal.FunctionBase

/** Function type taking eleven parameters. */
interface Invoker11<
    p1, p2, p3, p4, p5, p6, p7, p8, p9, p10, p11,
    R,
> : FunctionBase<R>
