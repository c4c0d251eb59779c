/*
 * Mutable holder pairing a nullable code and message with a typed, nullable payload.
 */
package com.dalnonia.network.gson

public data class ResultData<K>(
    var code: Int?,
    var message: String?,
    var obj: K?
)
