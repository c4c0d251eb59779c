/*
 * Creates the log file if it is missing, then passes its absolute path to the native ConnectLoader
 * log creator and logs the returned state. UsbConnectService submits it when the service is
 * created.
 */
package com.dalnonia.transfer.ios.connect

import com.dalnonia.icarefone.common.jni.ConnectLoader

import java.io.File

import unnamed.Logger
import unnamed.StoragePaths

object InitLogTask : Runnable {
    override fun run() {
        val dest = File(StoragePaths.Companion.getLogFilePath())
        if (!dest.exists()) {
            dest.createNewFile()
        }
        val state: Int = ConnectLoader.Companion.And2IosLogCreater(dest.absolutePath)
        Logger.Companion.getInstance().log("init log creater : $state")
    }
}
