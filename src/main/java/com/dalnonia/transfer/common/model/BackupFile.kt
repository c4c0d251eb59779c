/*
 * Mutable description of one backup file. The fields update and size start at 0 but also accept
 * null.
 */
package com.dalnonia.transfer.common.model

class BackupFile {
    var name: String? = null
    var update: Long? = 0
    var size: Long? = 0
    var path: String? = null
    var attachmentPath: String? = null
}
