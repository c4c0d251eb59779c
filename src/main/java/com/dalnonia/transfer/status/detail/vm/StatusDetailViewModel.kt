/*
 * Holds a reference to MediaPlayerManager and declares nothing else.
 */
package com.dalnonia.transfer.status.detail.vm

import androidx.lifecycle.ViewModel
import unnamed.MediaPlayerManager

class StatusDetailViewModel: ViewModel() {
    private val player = MediaPlayerManager
}
