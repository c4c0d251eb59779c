package com.dalnonia.transfer.ios.connect

import com.dalnonia.icarefone.common.jni.ConnectLoader

import java.io.File

import unnamed.LogReporter
import unnamed.StoragePaths

object InitLogTask : Runnable {
    override fun run() {
        val dest = File(StoragePaths.Companion.getLogFilePath())
        if (!dest.exists()) {
            dest.createNewFile()
        }
        val state: Int = ConnectLoader.And2IosLogCreater(dest.absolutePath)
        LogReporter.Companion.getInstance().log("init log creater : $state")
    }
}
