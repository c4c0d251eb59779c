/*
 * Finds the newest messenger chat-database backup for a given messenger name and returns it as a
 * BackupFile, with a media folder recorded as its attachment path. findBackupFile picks a path by
 * API level. Below API 30, findLegacyBackup scans fixed AppConfig directories through
 * java.io.File. From API 30, findScopedBackup walks a Storage Access Framework tree whose URI
 * comes from PermissionChecker, using DocumentFile lookups and a DocumentsContract child query.
 * Both paths accept only names passing isMessageDatabaseName and keep the file with the latest
 * modification time. The object holds no mutable state; its comparators are immutable and shared.
 */
package unnamed

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.provider.DocumentsContract
import androidx.documentfile.provider.DocumentFile
import com.dalnonia.transfer.ICareFoneApp
import com.dalnonia.transfer.common.model.BackupFile
import java.io.File
import kotlin.math.sign

object BackupFileFinder {

    // 어댑터 - 로컬 파일 시스템에서 백업 대상 파일인지 판단
    private fun isBackupFile(file: File): Boolean {
        // Directories are rejected before the name check, so a folder named like a backup is never
        // taken.
        return if (file.isDirectory) false else isMessageDatabaseName(file.name)
    }

    // 판단 - 여러 백업 후보 중 최신 파일을 우선 선택하기 위한 정렬 기준
    // 어댑터 - 리스트를 수정 시각 기준 내림차순으로 정렬
    private val fileRecencyComparator = Comparator<File> { a, b ->
        (b.lastModified() - a.lastModified()).sign
    }

    // 데이터 조회 - 로컬 파일을 백업 모델로 변환
    private fun File.toBackupFile(attachment: String?): BackupFile {
        // The caller passes only files that passed isBackupFile, so the name always ends in a
        // ".cryptN" suffix and indexOf(".") finds a dot. For example, "msgstore.db.crypt14"
        // becomes the name "msgstore".
        return BackupFile().apply {
            name = this@toBackupFile.name.substring(0, this@toBackupFile.name.indexOf("."))
            path = this@toBackupFile.absolutePath
            size = this@toBackupFile.length()
            update = this@toBackupFile.lastModified()
            attachmentPath = attachment
        }
    }

    // 레거시 조회 - 주어진 경로 안에서 최신 데이터베이스 파일을 찾음
    private fun findLatestFile(directoryPath: String): File? {
        // A missing path, or a path that is a plain file, yields null, just like a directory with
        // no matching files.
        val rootDirectory = File(directoryPath)
        if (!rootDirectory.exists() || !rootDirectory.isDirectory) return null

        // listFiles returns null when the directory cannot be read, and the safe-call chain then
        // ends in null. Sorting with fileRecencyComparator puts the newest file first. For
        // example, times 100 and 300 give sign(300 − 100) = 1, so the file at 300 comes first.
        return rootDirectory.listFiles { file -> isBackupFile(file) }
            ?.toMutableList()
            ?.takeIf { it.isNotEmpty() }
            ?.sortedWith(fileRecencyComparator)
            ?.firstOrNull()
    }

    // 어댑터 - 최신 문서 선택 기준을 문서 타입에 맞춰 구현
    private val documentRecencyComparator = Comparator<DocumentFile> { a, b ->
        (b.lastModified() - a.lastModified()).sign
    }

    // 커서에서 읽은 SAF 문서 한 항목
    class DocumentEntry(
        private val id: String,
        private val uri: Uri,
        private val name: String,
        private val lastModified: Long,
        private val mineType: String,
        private val size: Long
    ) {
        /**
         * Accessors expose only the fields that findLatestBackupDocument reads. The id field is
         * stored but never exposed.
         */
        fun getUri(): Uri = uri

        fun getName2(): String = name

        fun getLastModified(): Long = lastModified

        fun getSize(): Long = size

        /**
         * A child counts as a directory only when its MIME type equals the SAF directory type.
         */
        fun isDirectory(): Boolean = DocumentsContract.Document.MIME_TYPE_DIR == mineType
    }

    // 데이터 조회 - SAF 디렉터리의 하위 문서 목록을 조회
    fun listDocumentEntries(file: DocumentFile, context: Context): ArrayList<DocumentEntry> {
        val contentResolver = context.contentResolver
        // The child-listing URI is built from the tree URI plus the document ID of this directory.
        // This requires file to come from a tree URI.
        val uri = DocumentsContract.buildChildDocumentsUriUsingTree(
            file.uri,
            DocumentsContract.getDocumentId(file.uri)
        )
        val entries = ArrayList<DocumentEntry>()
        var cursorList: Cursor? = null
        try {
            // The cursor columns are read by position below, so their order here must match the
            // getString and getLong indexes 0 to 4.
            cursorList = contentResolver.query(
                uri,
                arrayOf(
                    DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED,
                    DocumentsContract.Document.COLUMN_MIME_TYPE,
                    DocumentsContract.Document.COLUMN_SIZE
                ),
                null,
                null,
                null
            )
            // A null cursor throws here and is caught below. In that case the method returns an
            // empty list instead of failing.
            while (cursorList!!.moveToNext()) {
                val documentId = cursorList.getString(0)
                val displayName = cursorList.getString(1)
                val lastModified = cursorList.getLong(2)
                val mimeType = cursorList.getString(3)
                val size = cursorList.getLong(4)
                val documentUri = DocumentsContract.buildDocumentUriUsingTree(file.uri, documentId)
                // If any of these columns is null, the !! throws and reading stops. The caller
                // then receives the entries collected so far.
                entries.add(DocumentEntry(documentId!!, documentUri!!, displayName!!, lastModified, mimeType!!, size))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The cursor is closed in finally, so it is released even when a row throws.
            cursorList?.close()
        }
        return entries
    }

    // 백업 후보를 수정 시각 기준 내림차순으로 정렬
    private val backupCandidateRecencyComparator = Comparator<BackupCandidate> { a, b ->
        (b.lastModified - a.lastModified).sign
    }

    // 조회 - 메신저 이름에 맞는 최신 백업 파일을 반환
    fun findBackupFile(messengerName: String?): BackupFile? {
        // API 30 (Build.VERSION_CODES.R) is the cut-over between direct file paths and the SAF
        // tree.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // 스코프 스토리지 API 30+ 환경에서는 SAF 트리를 기준으로 백업 선택
            findScopedBackup(messengerName)
        } else {
            // 레거시 스토리지 환경에서는 로컬 디렉터리 스캔 결과를 그대로 사용
            findLegacyBackup(messengerName)
        }
    }

    private fun findLegacyBackup(messengerName: String?): BackupFile? {
        // A name matches a messenger if it equals the value of any of three enums. Any other name,
        // including null, falls through to null at the end.
        return if (messengerName == MessengerApp.WhatsApp.value || messengerName == MessengerType.WhatsApp.value || messengerName == BackupAppType.WhatsApp.value) {
            val latestDbFile = findLatestFile(AppConfig.whatsAppDatabasesDir)
            val latestMediaDbFile = findLatestFile(AppConfig.whatsAppMediaDatabasesDir)
            // When both directories have a file, the strict ">" means equal times pick the second
            // directory's file together with its own media folder.
            when {
                latestDbFile != null && latestMediaDbFile != null ->
                    if (latestDbFile.lastModified() > latestMediaDbFile.lastModified())
                        latestDbFile.toBackupFile(AppConfig.whatsAppMediaDir)
                    else latestMediaDbFile.toBackupFile(AppConfig.whatsAppMediaMediaDir)

                latestDbFile != null -> latestDbFile.toBackupFile(AppConfig.whatsAppMediaDir)
                latestMediaDbFile != null -> latestMediaDbFile.toBackupFile(AppConfig.whatsAppMediaMediaDir)
                else -> null
            }
        } else if (messengerName == MessengerApp.WABusiness.value || messengerName == MessengerType.WABusiness.value || messengerName == BackupAppType.WABusiness.value) {
            val latestDbFile = findLatestFile(AppConfig.waBusinessDatabasesDir)
            val latestMediaDbFile = findLatestFile(AppConfig.waBusinessMediaDatabasesDir)
            when {
                latestDbFile != null && latestMediaDbFile != null ->
                    if (latestDbFile.lastModified() > latestMediaDbFile.lastModified())
                        latestDbFile.toBackupFile(AppConfig.waBusinessMediaDir)
                    else latestMediaDbFile.toBackupFile(AppConfig.waBusinessMediaMediaDir)

                latestDbFile != null -> latestDbFile.toBackupFile(AppConfig.waBusinessMediaDir)
                latestMediaDbFile != null -> latestMediaDbFile.toBackupFile(AppConfig.waBusinessMediaMediaDir)
                else -> null
            }
        } else if (messengerName == MessengerApp.GBWhatsApp.value || messengerName == MessengerType.GBWhatsApp.value || messengerName == BackupAppType.GBWhatsApp.value) {
            val latestBaseDbFile = findLatestFile(AppConfig.whatsAppDatabasesDir)
            val latestGbdbFile = findLatestFile(AppConfig.gbWhatsAppDatabasesDir)
            val latestGbMediaDbFile = findLatestFile(AppConfig.gbMediaDatabasesDir)
            val latestGbMediaWhatsAppDbFile = findLatestFile(AppConfig.gbMediaWhatsAppDatabasesDir)

            val candidates = ArrayList<BackupCandidate>()
            // A missing file gets time 0L, so it sorts after any real file. If all four are
            // missing, candidates[0] holds a null file and the result is null.
            candidates.add(BackupCandidate(latestBaseDbFile?.lastModified() ?: 0L, latestBaseDbFile, AppConfig.whatsAppMediaDir))
            candidates.add(BackupCandidate(latestGbdbFile?.lastModified() ?: 0L, latestGbdbFile, AppConfig.gbWhatsAppMediaDir))
            candidates.add(BackupCandidate(latestGbMediaDbFile?.lastModified() ?: 0L, latestGbMediaDbFile, AppConfig.gbMediaMediaDir))
            candidates.add(BackupCandidate(latestGbMediaWhatsAppDbFile?.lastModified() ?: 0L, latestGbMediaWhatsAppDbFile, AppConfig.gbMediaWhatsAppMediaDir))
            // 수정 시각 기준 내림차순 정렬
            candidates.sortWith(backupCandidateRecencyComparator)

            val latestCandidate = candidates[0]
            latestCandidate.file?.toBackupFile(latestCandidate.attachment)
        } else {
            null
        }
    }

    // 스코프 조회 - 선택된 트리 URI에서 백업 후보 문서를 계산
    // 어댑터 - SAF 트리 URI를 백업 모델로 매핑
    private fun findScopedBackup(messengerName: String?): BackupFile? {
        // The stored tree URI is parsed and opened as a DocumentFile. fromTreeUri may return null,
        // so every lookup below uses safe calls.
        val treeUri = PermissionChecker.getTreeUri(ICareFoneApp.getInstance()!!)
        val tree = DocumentFile.fromTreeUri(ICareFoneApp.getInstance()!!, Uri.parse(treeUri))

        return if (messengerName == MessengerApp.WhatsApp.value || messengerName == MessengerType.WhatsApp.value || messengerName == BackupAppType.WhatsApp.value) {
            // findFile matches one path segment at a time. A missing folder at any level leaves
            // databasesDir null, and findLatestBackupDocument then returns null.
            val whatsAppFile = tree?.findFile("com.whatsapp")?.findFile("WhatsApp")
            val databasesDir = whatsAppFile?.findFile("Databases")
            val mediaDir = whatsAppFile?.findFile("Media")
            findLatestBackupDocument(databasesDir, mediaDir)
        } else if (messengerName == MessengerApp.WABusiness.value || messengerName == MessengerType.WABusiness.value || messengerName == BackupAppType.WABusiness.value) {
            val waBusinessFile = tree?.findFile("com.whatsapp.w4b")?.findFile("WhatsApp Business")
            val databasesDir = waBusinessFile?.findFile("Databases")
            val mediaDir = waBusinessFile?.findFile("Media")
            findLatestBackupDocument(databasesDir, mediaDir)
        } else if (messengerName == MessengerApp.GBWhatsApp.value || messengerName == MessengerType.GBWhatsApp.value || messengerName == BackupAppType.GBWhatsApp.value) {
            val gbPackageDir = tree?.findFile("com.gbwhatsapp")
            val gbFile = gbPackageDir?.findFile("GBWhatsApp")
            val baseFile = gbPackageDir?.findFile("WhatsApp")
            val gbDatabasesDir = gbFile?.findFile("Databases")
            val baseDatabasesDir = baseFile?.findFile("Databases")
            val gbLatestDbFile = findLatestDocument(gbDatabasesDir)
            val baseLatestDbFile = findLatestDocument(baseDatabasesDir)
            // 데이터베이스 후보 비교 후 최신 루트를 미디어 디렉터리와 함께 선택
            if ((gbLatestDbFile?.lastModified() ?: 0L) > (baseLatestDbFile?.lastModified() ?: 0L)) {
                toBackupFileFromDocuments(gbLatestDbFile, gbFile?.findFile("Media"))
            } else {
                toBackupFileFromDocuments(baseLatestDbFile, baseFile?.findFile("Media"))
            }
        } else {
            null
        }
    }

    // 판단 - 파일명으로 메시지 데이터베이스 백업 파일인지 감지
    private fun isMessageDatabaseName(fileName: String): Boolean {
        // The ".crypt15" suffix is accepted only with a "msgstore" prefix, while ".crypt9" to
        // ".crypt14" match any prefix. For example, "x.crypt15" is rejected but "x.crypt12" is
        // accepted.
        return (fileName.startsWith("msgstore") && fileName.endsWith(".crypt15"))
            || fileName.endsWith(".crypt14")
            || fileName.endsWith(".crypt13")
            || fileName.endsWith(".crypt12")
            || fileName.endsWith(".crypt11")
            || fileName.endsWith(".crypt10")
            || fileName.endsWith(".crypt9")
    }

    // 판단 - SAF 디렉터리에서 데이터베이스 후보를 탐색
    // 스코프 조회 - DocumentFile 백업 데이터베이스 최신 후보 조회
    private fun findLatestDocument(directory: DocumentFile?): DocumentFile? {
        // This is the DocumentFile counterpart of findLatestFile. Here listFiles is used and each
        // child is checked individually.
        if (directory == null || !directory.exists() || !directory.isDirectory) return null
        val candidates = ArrayList<DocumentFile>()
        val files = directory.listFiles()
        for (file in files) {
            if (!file.isDirectory && isMessageDatabaseName(file.name!!)) {
                candidates.add(file)
            }
        }
        if (candidates.isEmpty()) return null
        // Sorting newest-first makes candidates[0] the most recent database document.
        candidates.sortWith(documentRecencyComparator)
        return candidates[0]
    }

    // 조회 - 디렉터리의 가장 최근 데이터베이스 문서를 백업 모델로 변환
    private fun findLatestBackupDocument(directory: DocumentFile?, attachment: DocumentFile?): BackupFile? {
        if (directory == null || !directory.exists() || !directory.isDirectory) return null
        // A single query returns name, time, MIME type and size for every child. This avoids a
        // separate DocumentFile call for each attribute.
        val entries = listDocumentEntries(directory, ICareFoneApp.getInstance()!!)
        var latestEntry: DocumentEntry? = null
        var latestLastModified = 0L
        for (entry in entries) {
            if (!entry.isDirectory() && isMessageDatabaseName(entry.getName2())) {
                val currentLastModified = entry.getLastModified()
                // Because the comparison is strict and starts from 0, a time of 0 or less is never
                // selected. Among entries with equal times, the first in cursor order is kept.
                if (currentLastModified > latestLastModified) {
                    latestEntry = entry
                    latestLastModified = currentLastModified
                }
            }
        }
        if (latestEntry == null) return null

        return BackupFile().apply {
            // The filter above guarantees a ".cryptN" suffix, so the dot exists.
            name = latestEntry.getName2().substring(0, latestEntry.getName2().indexOf(".")) // 첫 번째 점 앞부분만 사용
            path = latestEntry.getUri().toString()
            size = latestEntry.getSize()
            update = latestLastModified
            // The attachment path is the media folder's URI string, or null when that folder was
            // not found.
            attachmentPath = attachment?.uri?.toString()
        }
    }

    // 변환 - 데이터베이스 문서와 미디어 디렉터리를 백업 모델로 결합
    private fun toBackupFileFromDocuments(database: DocumentFile?, attachment: DocumentFile?): BackupFile? {
        if (database == null) return null
        return BackupFile().apply {
            // If the document reports no name, the model's name stays null rather than throwing.
            name = database.name?.let { it.substring(0, it.indexOf(".")) }
            path = database.uri.toString()
            size = database.length()
            update = database.lastModified()
            attachmentPath = attachment?.uri?.toString()
        }
    }
}
