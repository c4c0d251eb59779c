/*
 * Pairs a receipt string with its signature, and either value may be null.
 */
package com.dalnonia.gpay.model

data class Receipt(
    val receipt: String?,
    val signature: String?
)
