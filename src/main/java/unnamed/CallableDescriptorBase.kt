package unnamed

 interface CallableDescriptorBase<R> : CallableBase<R>, FunctionBase<R> {
    /**
     * True if this callable is suspending function, false otherwise
     */
    public override val isSuspend: Boolean

    /**
     * True if this callable is inline function, false otherwise
     */
    val isInline: Boolean

    /**
     * True if this callable is external function, false otherwise
     */
    val isExternal: Boolean

    /**
     * True if this callable is operator function, false otherwise
     */
    val isOperator: Boolean

    /**
     * True if this callable is infix function, false otherwise
     */
    val isInfix: Boolean
}
