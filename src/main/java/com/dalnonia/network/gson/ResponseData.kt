/*
 * Holds a response whose result code may arrive as either code or status, preferring code and
 * treating either 200 as success.
 */
package com.dalnonia.network.gson

public class ResponseData {
    private var data: Any? = null
    private var msg: String? = null
    private var code: Int? = null
    private var message: String? = null
    private var status: Int? = null

    public fun resolveCode(): Int {
        return code ?: status ?: -1
    }

    public fun isSuccess(): Boolean {
        return code == 200 || status == 200
    }
}
