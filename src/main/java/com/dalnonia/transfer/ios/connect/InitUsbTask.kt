package com.dalnonia.transfer.ios.connect

import com.dalnonia.icarefone.common.jni.ConnectLoader

import unnamed.ConnectEnvironment
import unnamed.LogReporter
import unnamed.StoragePaths

object InitUsbTask : Runnable {
    override fun run() {
        ConnectEnvironment.Companion.prepare()
        val code: Int = ConnectLoader.TsUsbInit(StoragePaths.Companion.getWorkDir())
        LogReporter.Companion.getInstance().log("init usb call : $code")
    }
}
