package com.dalnonia.transfer.iosandroid.vm

import android.app.Application
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dalnonia.transfer.iosandroid.model.BackupData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.AppPrefs
import unnamed.LogReporter

/**
 * Counts what the iPhone backup holds. The messenger's ChatStorage.sqlite keeps one ZWAMESSAGE
 * row per message, and ZMESSAGETYPE tells its kind: 0 text, 1 photo, 2 video, 3 audio, 8
 * document, 15 sticker. Other kinds (contacts, locations, system rows) are not counted.
 */
class DisplayVM(application: Application) : AndroidViewModel(application) {
    val backupData = MutableLiveData<BackupData>()

    /**
     * Always posts one BackupData; a missing or unreadable database gives all zeros.
     */
    fun queryIosDb() {
        viewModelScope.launch(Dispatchers.IO) {
            val data = BackupData()
            val app = AppPrefs.getInstance().getRestoreApp(getApplication())
            val dbFile = IosBackupFiles.findChatStorage(app)
            if (dbFile == null) {
                LogReporter.submitIosAndroidLog("ios db not exists")
                backupData.postValue(data)
                return@launch
            }
            var db: SQLiteDatabase? = null
            var cursor: Cursor? = null
            try {
                db = SQLiteDatabase.openDatabase(dbFile.absolutePath, null, SQLiteDatabase.OPEN_READONLY)
                cursor = db.rawQuery("SELECT ZMESSAGETYPE, COUNT(*) FROM ZWAMESSAGE GROUP BY ZMESSAGETYPE", null)
                while (cursor.moveToNext()) {
                    val count = cursor.getInt(1)
                    when (cursor.getInt(0)) {
                        0 -> data.text += count
                        1 -> data.photo += count
                        2 -> data.video += count
                        3 -> data.audio += count
                        8 -> data.document += count
                        15 -> data.expression += count
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                LogReporter.submitIosAndroidLog("query ios db exception:" + e.message)
            } finally {
                cursor?.close()
                db?.close()
            }
            LogReporter.submitIosAndroidLog("ios db counts:$data")
            backupData.postValue(data)
        }
    }
}
