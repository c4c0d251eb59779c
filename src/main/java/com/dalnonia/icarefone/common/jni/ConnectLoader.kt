/*
 * Declares Kotlin entry points into the native TSusbmuxd and Android2Ios libraries. Both libraries
 * are loaded in that order the first time any member of the object is used. If either library
 * cannot be found, that first access throws. Most calls return a raw Int, and TsGetDeviceUdid
 * returns a nullable String.
 */
package com.dalnonia.icarefone.common.jni

object ConnectLoader {

    init {
        System.loadLibrary("TSusbmuxd")
        System.loadLibrary("Android2Ios")
    }

    external fun And2IosLogCreater(path: String?): Int

    external fun And2IosLogDiposer(): Int

    external fun GetProgress(): Double

    external fun TsDeviceAppExist(backup_mode: Int): Int

    external fun TsDeviceRestoreAppdata(
        source_path: String?,
        target_path: String?,
        temp_path: String?,
        backup_mode: Int
    ): Int

    external fun TsGetDeviceUdid(): String?

    external fun TsUsbAddDevice(nDeviceId: Int): Int

    external fun TsUsbExit(): Int

    external fun TsUsbInit(path: String?): Int

    external fun TsUsbRemoveDevice(): Int

    external fun TsUsbRestore(udid: String?): Int

}
