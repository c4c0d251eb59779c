package com.dalnonia.transfer.iosandroid.model

/**
 * The messenger an iPhone backup is restored into; the same identity as the other flows use.
 */
typealias RestoreApp = unnamed.MessengerApp
