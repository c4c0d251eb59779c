package com.dalnonia.transfer.ios.model

/**
 * How an end-to-end encrypted backup is unlocked: its password, or the 64-digit key.
 */
enum class EteType(val value: Int) {
    Normal(0),
    Byte(1)
}
