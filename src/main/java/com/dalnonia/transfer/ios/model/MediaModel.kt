package com.dalnonia.transfer.ios.model

/**
 * One entry of the file maps the converter writes (AndroidToIosFileMap.json, MergeIosFileMap.json).
 * The JSON keys are the property names below:
 * - domain, relativePath: where the file goes in the iOS backup (its Manifest.db row);
 * - flags: 0 for a file, any other value for an entry without content (a folder);
 * - attachmentPath: the source's path relative to the messenger's media root ("Media/...");
 * - localPath: an absolute source path, used when there is no attachment path;
 * - retryFlag: non-zero when the Manifest step must wait for the file's copy to appear; a copy
 *   that fails or is not made clears it;
 * - fileId: the SHA-1 of "domain-relativePath"; the file is stored as <first two chars>/<fileId>.
 *
 * The view models read these under other names as well: fileName is fileId, mediaPath is
 * attachmentPath, sourcePath and fallbackPath are localPath, waitForFile and retryType are
 * retryFlag. status and type read as flags until a value is set on them.
 */
class MediaModel {
    var domain: String? = null
    var relativePath: String? = null
    var flags: Int = 0
    var attachmentPath: String? = null
    var localPath: String? = null
    var retryFlag: Int = 0
    var fileId: String? = null

    @Transient
    private var mark: Int? = null

    var status: Int
        get() = mark ?: flags
        set(value) {
            mark = value
        }

    var type: Int?
        get() = status
        set(value) {
            mark = value
        }

    val fileName: String? get() = fileId
    val mediaPath: String? get() = attachmentPath
    val sourcePath: String? get() = localPath
    val fallbackPath: String? get() = localPath
    var waitForFile: Int
        get() = retryFlag
        set(value) {
            retryFlag = value
        }
    var retryType: Int
        get() = retryFlag
        set(value) {
            retryFlag = value
        }
}
