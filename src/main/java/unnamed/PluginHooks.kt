/*
 * Shared typed holders, one for each stage of a call: building the request, request ready,
 * response, failure and response closed.
 */
package unnamed

public val requestHook: TypedHolder<CallBuilder> = TypedHolder()

public val requestReadyHook: TypedHolder<CallBuilder> = TypedHolder()

public val responseHook: TypedHolder<CallResponse> = TypedHolder()

public val failureHook: TypedHolder<CallFailure> = TypedHolder()

public val responseClosedHook: TypedHolder<CallResponse> = TypedHolder()
