/*
 * Callbacks the backup-failed screen fires when the user taps Retry or Exit.
 */
package com.dalnonia.transfer.iosandroid.model

interface OnRestoreEventListener {
    fun onRetry()
    fun onExit()
}
