/*
 * A serializable set of integer counts, one per content kind, each defaulting to zero.
 */
package com.dalnonia.transfer.iosandroid.model

import java.io.Serializable

data class BackupData(
    var text: Int = 0,
    var photo: Int = 0,
    var audio: Int = 0,
    var video: Int = 0,
    var document: Int = 0,
    var expression: Int = 0
) : Serializable
