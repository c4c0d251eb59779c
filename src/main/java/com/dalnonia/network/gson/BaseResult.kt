/*
 * Wraps a server reply; isSuccess is true only when status equals 200.
 */
package com.dalnonia.network.gson

class BaseResult {

    private var status: Int? = null
    private var msg: String? = null
    private var body: Any? = null

    fun isSuccess(): Boolean {
        return status != null && status == 200
    }

}
