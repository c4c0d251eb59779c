/*
 * Holds a list of media entries, each pairing destination_path with local_path. All fields are
 * read-only from outside the class.
 */
package com.dalnonia.transfer.iosandroid.model

class MediaiOSModel {
    var media_restore: List<MediaPath>? = null
        private set

    inner class MediaPath {
        var destination_path: String? = null
            private set
        var local_path: String? = null
            private set
    }
}
