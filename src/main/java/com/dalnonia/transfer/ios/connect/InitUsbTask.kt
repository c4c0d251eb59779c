/*
 * Prepares the connect environment, then initialises the native USB layer with the app work
 * directory and logs the returned code.
 */
package com.dalnonia.transfer.ios.connect

import com.dalnonia.icarefone.common.jni.ConnectLoader

import unnamed.ConnectEnvironment
import unnamed.Logger
import unnamed.StoragePaths

object InitUsbTask : Runnable {
    override fun run() {
        ConnectEnvironment.Companion.prepare()
        val code: Int = ConnectLoader.Companion.TsUsbInit(StoragePaths.Companion.getWorkDir())
        Logger.Companion.getInstance().log("init usb call : $code")
    }
}
