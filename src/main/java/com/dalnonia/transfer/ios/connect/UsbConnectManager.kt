/*
 * Manages a USB link to an attached iOS device through the native ConnectLoader calls and reports
 * each stage to a single registered ConnectStateListener. Registering a listener starts a device
 * scan 300 ms later: devices without permission get a permission request whose broadcast result
 * returns through onPermissionResult, and permitted devices go straight to connectDevice.
 * connectDevice hands the opened connection's file descriptor to the native layer, then polls
 * checkLockdownDevice every 500 ms until a lockdown record naming the device's UDID appears. The
 * flags permissionRequested and paused gate repeated connects and scans, and notifyDisconnected
 * resets them and removes the native device.
 */
package com.dalnonia.transfer.ios.connect

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.os.Build
import android.text.TextUtils
import com.dalnonia.icarefone.common.jni.BackupHandle
import com.dalnonia.icarefone.common.jni.ConnectLoader
import com.dalnonia.transfer.ICareFoneApp
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppConfig
import unnamed.AppType
import unnamed.CacheCleaner
import unnamed.ConnectStateListener
import unnamed.LogReporter

class UsbConnectManager {

    private var usbManager: UsbManager? = null
    private var context: Context? = null
    private var udid: String? = null
    /**
     * Set when a granted permission result starts connectDevice, so repeated grant broadcasts
     * don't connect twice; it also suppresses the delayed scan in
     * registerOnConnectStateChangeListener until init or notifyDisconnected clears it.
     */
    private var permissionRequested = false
    private var paused = false
    /**
     * The getter is renamed on the JVM so it does not clash with the explicit isConnected()
     * function further down, which has the same signature.
     */
    @get:JvmName("connectedState")
    var isConnected = false
        private set

    /**
     * Action placed on the explicit intent wrapped in the PendingIntent given to
     * UsbManager.requestPermission.
     */
    val usbPermissionAction = "com.tenor.share.usb.USB_PERMISSION"

    var appName = AppType.WhatsApp.appName
        private set

    private var scheduler: ScheduledExecutorService? = null

    private var usbConnection: UsbDeviceConnection? = null

    private var listener: ConnectStateListener? = null

    init {
        init(AppType.WhatsApp.appName)
    }

    /**
     * The native log and USB setup runs only on the first call, because usbManager stays set
     * afterwards; later calls only reset the two flags and the app name, with null falling back to
     * the WhatsApp name.
     */
    fun init(appName: String?) {
        context = ICareFoneApp.instance

        if (usbManager == null) {
            usbManager = context?.getSystemService(Context.USB_SERVICE) as UsbManager
            initLogAndUsb()
        }
        permissionRequested = false
        paused = false
        this.appName = appName ?: AppType.WhatsApp.appName
    }


    /**
     * While paused, the scan returns at once, but onAttached is still delivered to the listener.
     */
    fun reconnect() {
        requestUsbPermissions()
        listener?.onAttached()
    }

    /**
     * Only the first granted result after a reset connects; a denial or a missing device extra
     * reports onRefuse even if a connection already exists.
     */
    fun onPermissionResult(intent: Intent) {
        val device = intent.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)
        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) && device != null) {
            if (!permissionRequested) {
                permissionRequested = true
                connectDevice(device)
            }
        } else {
            listener?.onRefuse()
        }
    }


    /**
     * Returns true only when a file under usbInitDir/lockdown has a name containing the native
     * UDID and the app state is accepted. For example, with udid null, native UDID "A" and state
     * 1, udid becomes "A", onSuccess("A", true) fires and the result is true.
     */
    private fun checkLockdownDevice(): Boolean {
        val uuid = ConnectLoader.TsGetDeviceUdid()
        if (TextUtils.isEmpty(uuid)) {
            return false
        }
        val lockdownFile = File(AppConfig.usbInitDir + "/lockdown")
        if (lockdownFile.exists() && lockdownFile.listFiles() != null) {
            lockdownFile.listFiles()?.forEach {
                val fileName = it.name
                if (fileName.contains(uuid!!)) {
                    // Shutting down here ends the polling as soon as a matching record is found,
                    // even if the state below is then rejected.
                    scheduler?.shutdownNow()
                    // Evaluates to 1 only when appName equals the WABusiness name; every other
                    // name, including unknown ones, passes 0.
                    val isWABusiness =
                        if (appName != AppType.WhatsApp.appName && appName == AppType.WABusiness.appName) {
                            1
                        } else {
                            0
                        }
                    val lockdown = ConnectLoader.TsDeviceAppExist(isWABusiness)
                    LogReporter.instance.submitIosLog("device app exit state : $lockdown")
                    // The UDID is recorded before the state is checked, so a failed state still
                    // replaces it. When the UDID changes, the old and the new value are passed,
                    // and the ready flag is lockdown == 1.
                    if (TextUtils.isEmpty(udid)) {
                        udid = uuid

                        // Only the states 0, 1 and 268435492 count as success; any other state
                        // reports onFailed(-100) and returns false.
                        if (lockdown == 0 || lockdown == 1 || lockdown == 268435492) {
                            listener?.onSuccess(uuid, lockdown == 1)
                        } else {
                            listener?.onFailed(-100)
                            return false
                        }
                    } else if (udid != uuid) {
                        val oldUdid = udid!!
                        udid = uuid
                        if (lockdown == 0 || lockdown == 1 || lockdown == 268435492) {
                            listener?.onDeviceChange(oldUdid, uuid, lockdown == 1)
                        } else {
                            listener?.onFailed(-100)
                            return false
                        }
                    } else if (udid == uuid) {
                        if (lockdown == 0 || lockdown == 1 || lockdown == 268435492) {
                            listener?.onSuccess(uuid, lockdown == 1)
                        } else {
                            listener?.onFailed(-100)
                            return false
                        }
                    }
                    return true
                }
            }
        }
        return false
    }


    private fun requestUsbPermissions() {
        if (paused) return

        // Every attached device is visited, so several permitted devices each trigger their own
        // connectDevice call.
        val deviceList: HashMap<String, UsbDevice>? = usbManager?.getDeviceList()
        deviceList?.let {
            for ((_, usbDevice) in it) {
                if (usbManager!!.hasPermission(usbDevice)) {
                    connectDevice(usbDevice)
                } else {
                    val mIntent = Intent(usbPermissionAction)
                    mIntent.component = ComponentName(
                        context?.packageName!!, "com.dalnonia.transfer.ios.connect.UsbConnectReceiver"
                    )
                    val pIntent: PendingIntent?
                    if (Build.VERSION.SDK_INT >= 31) {
                        pIntent = PendingIntent.getBroadcast(
                            context,
                            0,
                            mIntent,
                            PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    } else {
                        pIntent = PendingIntent.getBroadcast(
                            context,
                            0,
                            mIntent,
                            0
                        )
                    }
                    usbManager!!.requestPermission(usbDevice, pIntent)
                }
            }
        }
    }


    fun connectDevice(device: UsbDevice?) {
        // An existing connection is kept only if its lockdown record still checks out; otherwise
        // the device is opened and added again.
        if (isConnected) {
            this.isConnected = checkLockdownDevice()
            if (this.isConnected) {
                return
            }
        }

        // A null connection ends the call silently, with no listener callback.
        val connection = usbManager!!.openDevice(device)
        if (connection != null) {
            listener?.onRequest()
            val job = CoroutineScope(Dispatchers.Default)
            job.launch {
                CacheCleaner.instance.clean()
                val fd: Int = connection.fileDescriptor
                // The native call returns 1 on success; any other value is passed unchanged to
                // onFailed as the error code.
                val isConnected = ConnectLoader.TsUsbAddDevice(fd)
                LogReporter.instance.submitIosLog("add usb device call : $isConnected")
                if (isConnected == 1) synchronized(this@UsbConnectManager) {
                    // The previous connection is closed only when it is a different object, so at
                    // most one stays open.
                    if (usbConnection !== connection) usbConnection?.close()
                    usbConnection = connection
                    // The attach broadcast and the listener's scan may both connect at once: one
                    // must not shut down the scheduler the other has just made.
                    scheduler?.shutdownNow()
                    scheduler = Executors.newSingleThreadScheduledExecutor()
                    // Polls for the device's lockdown record; the check stops the scheduler once found
                    scheduler?.scheduleAtFixedRate({
                        // Each tick stores the check's result, so isConnected reads false until
                        // the lockdown record appears.
                        this@UsbConnectManager.isConnected = checkLockdownDevice()
                    }, 100L, 500L, TimeUnit.MILLISECONDS)
                } else {
                    connection.close()
                    listener?.onFailed(isConnected)
                }
            }
        }
    }


    /**
     * The argument must be non-null. The stored udid is kept, so a different device connected
     * later is reported through onDeviceChange rather than onSuccess.
     */
    fun notifyDisconnected(udid: String?) {
        isConnected = false
        permissionRequested = false
        synchronized(this) {
            scheduler?.shutdownNow()
        }
        listener?.onDetached(udid!!)
        removeUsbDevice()
    }

    /**
     * Fills the UDID lazily from the native layer when none has been recorded yet; the result may
     * still be null or empty.
     */
    fun getUdid(): String? {
        if (udid.isNullOrEmpty()) {
            udid = ConnectLoader.TsGetDeviceUdid()
        }
        return udid
    }


    /**
     * The log setup and TsUsbInit run in separate coroutines, with no ordering between them, and
     * neither result is awaited.
     */
    fun initLogAndUsb() {
        val logScope = CoroutineScope(Dispatchers.Default)
        logScope.launch {
            val logFile = File(AppConfig.logFile)
            if (!logFile.exists()) {
                withContext(Dispatchers.IO) {
                    logFile.parentFile?.mkdirs()
                    logFile.createNewFile()
                }
            }
            val initLog = ConnectLoader.And2IosLogCreater(logFile.absolutePath)
            LogReporter.instance.submitIosLog("init log creater : $initLog")
            val initAndiOs = BackupHandle.Ios2AndLogCreater(logFile.absolutePath)
            LogReporter.instance.submitIosLog("init ios and log creater : $initAndiOs")
        }

        val usbScope = CoroutineScope(Dispatchers.Default)
        usbScope.launch {
            LogReporter.instance.submitIosLog("start TsUsbInit")
            val initUsb = ConnectLoader.TsUsbInit(AppConfig.usbInitDir)
            LogReporter.instance.submitIosLog("init usb call : $initUsb")
        }

    }

    fun isConnected(): Boolean {
        return isConnected
    }

    /**
     * Only one listener is held, so this replaces any earlier one. The 300 ms delay gives a grant
     * broadcast that is already pending the chance to set permissionRequested first.
     */
    fun registerOnConnectStateChangeListener(listener: ConnectStateListener) {
        this.listener = listener

        val job = CoroutineScope(Dispatchers.Default)
        job.launch {
            delay(300)
            if (!permissionRequested) {
                requestUsbPermissions()
            }
        }
    }


    /** Clears the listener; with [owner], only while that listener is still the registered one. */
    fun clearListener(owner: ConnectStateListener? = null) {
        if (owner == null || listener === owner) listener = null
    }

    /**
     * The native removal and cache cleaning run asynchronously, after notifyDisconnected has
     * already returned.
     */
    fun removeUsbDevice() {
        val scope = CoroutineScope(Dispatchers.Default)
        scope.launch {
            LogReporter.instance.submitIosLog("remove UsbRemoveDevice")
            LogReporter.instance.submitIosLog("UsbRemoveDevice call : " + ConnectLoader.TsUsbRemoveDevice())

            CacheCleaner.instance.clean()
        }
    }


    fun resumeDetection() {
        paused = false
    }

    /**
     * Pausing blocks only new scans; a running poll and incoming permission results are not
     * affected.
     */
    fun pauseDetection() {
        paused = true
    }


    companion object {
        /**
         * Synchronized lazy initialisation ensures concurrent first accesses share one instance.
         */
        private val instanceHolder = lazy(LazyThreadSafetyMode.SYNCHRONIZED) { UsbConnectManager() }

        @get:JvmName("sharedInstance")
        val instance: UsbConnectManager
            get() = instanceHolder.value

        /**
         * Returns the same lazily built instance as the property, whose getter is exposed on the
         * JVM as sharedInstance.
         */
        fun getInstance() = instance
    }

}
