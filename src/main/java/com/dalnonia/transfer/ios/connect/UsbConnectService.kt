/*
 * A started service that connects a USB-attached device through the native ConnectLoader layer. It
 * reacts to system attach and detach broadcasts and to in-app actions through one receiver. For
 * each listed device it either connects or asks for permission, then opens the device and hands
 * its file descriptor to native code on a background thread. After a successful add, a scheduler
 * polls the work directory's lockdown folder for a file named after the device udid. When the file
 * appears, polling stops and the app is told whether the selected app exists on the device. The
 * fields busy, needsLockdownCheck, deviceUdid and scheduler are shared between the receiver, the
 * background tasks and the poller.
 */
package com.dalnonia.transfer.ios.connect

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.IBinder
import android.text.TextUtils

import androidx.annotation.RequiresApi

import com.dalnonia.icarefone.common.jni.ConnectLoader
import com.dalnonia.transfer.R

import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

import unnamed.AppSelectionManager
import unnamed.Analytics
import unnamed.AppType
import unnamed.BackgroundExecutor
import unnamed.ConnectEnvironment
import unnamed.Logger
import unnamed.StoragePaths

class UsbConnectService : Service() {
    private var usbManager: UsbManager? = null
    private var deviceUdid: String? = null
    /**
     * Set when a permission result starts being handled, so later results are ignored. Detach,
     * retry and stop clear it, and resume only rescans while it is false.
     */
    private var busy = false
    @Volatile
    private var scheduler: ScheduledExecutorService? = null
    /**
     * Read under the same lock as scheduler creation, so an add-device task that finishes after
     * onDestroy cannot start a new poller.
     */
    private var destroyed = false
    private val permissionAction = "com.tenor.share.usb.USB_PERMISSION"
    /**
     * Holds the last tryConnectLockdown result. While it is true, connectDevice only rechecks the
     * record and skips opening and re-adding the device.
     */
    private var needsLockdownCheck = false
    /**
     * Only the stop action clears this. Otherwise onDestroy broadcasts a restart request.
     */
    private var shouldRestart = true
    private val usbReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            val action = intent?.action
            // Clearing shouldRestart before stopSelf stops onDestroy from asking for a restart.
            if (action == "com.tenor.share.stop.usb.service") {
                shouldRestart = false
                needsLockdownCheck = false
                busy = false
                stopSelf()
                return
            }
            if (action == UsbManager.ACTION_USB_DEVICE_ATTACHED) {
                broadcastAction("com.dalnonia.transfer.usb.attached")
                scanUsbDevices()
                return
            }
            if (action == UsbManager.ACTION_USB_DEVICE_DETACHED) {
                // Resetting both flags lets the next attach go through permission and connect
                // again. Without a product name, "iPhone" is reported.
                needsLockdownCheck = false
                busy = false
                val usbDevice = intent!!.getParcelableExtra<UsbDevice>(UsbManager.EXTRA_DEVICE)!!
                var product = usbDevice.productName
                if (product.isNullOrEmpty()) {
                    product = "iPhone"
                }
                broadcastDetached(product)
                Analytics.Companion.getInstance().logEvent(this@UsbConnectService, "Transfer_to_IOS", "OTG_detach", "")
                return
            }
            // Waits 300 ms, then rescans only if no permission result is being handled.
            if (action == "com.dalnonia.transfer.usb.resume") {
                run {
                    BackgroundExecutor.Companion.getInstance().postDelayed(Runnable {
                        if (!busy) {
                            scanUsbDevices()
                        }
                    }, 300L)
                    return
                }
            }
            if (action == "com.dalnonia.transfer.usb.retry") {
                run {
                    // Clearing busy first lets the permission broadcast triggered by this scan be
                    // handled.
                    busy = false
                    scanUsbDevices()
                    Logger.Companion.getInstance().log("retryConnect: ")
                    return
                }
            }
            if (action == "com.dalnonia.transfer.usb.install") {
                run {
                    // Reruns the lockdown check directly. When a record exists, this rebroadcasts
                    // the app-exists result without reconnecting.
                    needsLockdownCheck = tryConnectLockdown()
                    Logger.Companion.getInstance().log("retryInstall: ")
                    return
                }
            }
            if (action == permissionAction) {
                // Only the first permission result is handled until something clears busy. A
                // refusal leaves busy set as well.
                if (busy) return
                busy = true
                val usbDevice = intent?.getParcelableExtra<UsbDevice?>(UsbManager.EXTRA_DEVICE)
                if (intent?.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false) == true && usbDevice != null) {
                    connectDevice(usbDevice)
                } else {
                    Analytics.Companion.getInstance().logEvent(this@UsbConnectService, "Transfer_to_IOS", "OTG_failed", "refuse")
                    broadcastAction("com.dalnonia.transfer.usb.refuse")
                }
                return
            }
        }
    }

    public override fun onBind(intent: Intent): IBinder? {
        return null
    }

    public override fun onCreate() {
        super.onCreate()
        if (usbManager == null) {
            usbManager = this.getSystemService(USB_SERVICE) as UsbManager
        }
        needsLockdownCheck = false
        shouldRestart = true
        submitInitTasks()
        val filter = IntentFilter()
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED)
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED)
        filter.addAction("com.dalnonia.transfer.usb.retry")
        filter.addAction("com.dalnonia.transfer.usb.resume")
        filter.addAction("com.dalnonia.transfer.usb.install")
        filter.addAction(permissionAction)
        filter.addAction("com.tenor.share.stop.usb.service")
        // From API 33 a receiver for these actions must declare whether it is exported. Not
        // exported keeps it to this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(usbReceiver, filter)
        }
        UsbConnectReceiver.Companion.getInstance().register(this)
    }

    public override fun onDestroy() {
        super.onDestroy()
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancelAll()
        UsbConnectReceiver.Companion.getInstance().unregister()
        unregisterReceiver(usbReceiver)
        // This lock matches the block in connectDevice, so no scheduler can be created after this
        // one is shut down.
        synchronized(this) {
            destroyed = true
            if (scheduler?.isShutdown == false) {
                scheduler?.shutdownNow()
            }
        }
        if (shouldRestart) {
            sendBroadcast(Intent("com.tenor.share.restart.usb.service"))
        }
    }

    /**
     * Each start rescans the devices. The foreground notification is only posted on API 26+ when
     * an intent is present, with startId as its id. START_STICKY asks the system to recreate the
     * service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        scanUsbDevices()
        if (Build.VERSION.SDK_INT >= 26 && intent != null) {
            startForeground(startId, createForegroundNotification(intent))
        }
        return START_STICKY
    }

    /**
     * Returns true once a lockdown record for the connected device exists, and then
     * reports the device to the app in the background.
     */
    private fun tryConnectLockdown(): Boolean {
        // An empty udid means native code has no connected device yet, so the check fails and
        // polling continues.
        val uuid = ConnectLoader.Companion.TsGetDeviceUdid()
        if (TextUtils.isEmpty(uuid)) {
            return false
        }
        val lockdownDirectory = File(StoragePaths.Companion.getWorkDir() + "/lockdown")
        if (!lockdownDirectory.exists() || lockdownDirectory.listFiles() == null) {
            return false
        }
        val fileArray = lockdownDirectory.listFiles()
        if (fileArray != null) {
            for (file in fileArray) {
                val fileName = file.name
                // A file counts as the device's record when its name starts with the udid. The
                // first match ends the search.
                if (!fileName.startsWith(uuid!!)) {
                    continue
                }
                // Stops polling once the record is found. This also runs from the poller thread
                // itself.
                if (scheduler?.isShutdown == false) {
                    scheduler?.shutdownNow()
                }
                BackgroundExecutor.Companion.getInstance().execute(Runnable {
                    val type = AppSelectionManager.Companion.getInstance().getSelectedApp(this@UsbConnectService)
                    // True only when the selected app equals the WABusiness value. It picks
                    // argument 1 for the native app check, otherwise 0.
                    val isBusiness: Boolean =
                        type != AppType.WhatsApp.getValue() && type == AppType.WABusiness.getValue()
                    val flag = ConnectLoader.Companion.TsDeviceAppExist(if (isBusiness) 1 else 0)
                    Logger.Companion.getInstance().log("device app exit state : $flag")
                    // First device: remember it and report success. Different udid: report old and
                    // new ids, then remember the new one. Same udid: report success again.
                    if (TextUtils.isEmpty(deviceUdid)) {
                        deviceUdid = uuid
                        broadcastSuccess(uuid, flag)
                    } else {
                        if (deviceUdid != uuid) {
                            broadcastUuidChange(deviceUdid!!, uuid, flag)
                            deviceUdid = uuid
                            return@Runnable
                        }
                        if (deviceUdid == uuid) {
                            broadcastSuccess(uuid, flag)
                            return@Runnable
                        }
                    }
                })
                // Returns true once the report has been queued, before the background work has
                // run.
                return true
            }
            return false
        }
        return false
    }

    /**
     * For every listed device, connect if permission is already held. Otherwise request it, and
     * the result arrives as permissionAction at the receiver. No devices means nothing happens.
     */
    private fun scanUsbDevices() {
        val devices = usbManager?.getDeviceList()
        if (devices == null || devices.isEmpty()) {
            return
        }
        for ((_, value) in devices) {
            if (usbManager!!.hasPermission(value)) {
                connectDevice(value)
            } else {
                // Every request uses request code 0 and the same action, so they share one
                // PendingIntent. From API 31 it must be mutable so the system can add the device
                // and granted extras.
                val permissionIntent =
                    PendingIntent.getBroadcast(
                        this,
                        0,
                        Intent(permissionAction).setPackage(packageName),
                        if (Build.VERSION.SDK_INT >= 31) PendingIntent.FLAG_MUTABLE else 0
                    )
                usbManager!!.requestPermission(value, permissionIntent)
            }
        }
    }

    private fun connectDevice(device: UsbDevice) {
        // Example: after a record was found and the device is scanned again, the record is
        // rechecked. If it is still there, the device is not reopened.
        if (needsLockdownCheck) {
            needsLockdownCheck = tryConnectLockdown()
            if (needsLockdownCheck) {
                return
            }
        }
        val usbDeviceConnection = usbManager!!.openDevice(device)
        // If the device cannot be opened, nothing is broadcast and busy stays as it is.
        if (usbDeviceConnection == null) {
            return
        }
        broadcastAction("com.dalnonia.transfer.usb.request")
        BackgroundExecutor.Companion.getInstance().execute(Runnable {
            ConnectEnvironment.Companion.prepare()
            // Native code takes the connection's file descriptor. Only a result of 1 counts as
            // success.
            val fd = ConnectLoader.Companion.TsUsbAddDevice(usbDeviceConnection.fileDescriptor)
            Logger.Companion.getInstance().log("add usb device call : $fd")
            if (fd == 1) {
                synchronized(this@UsbConnectService) {
                    if (destroyed) {
                        return@Runnable
                    }
                    // Any poller from an earlier connect is shut down before a new one replaces
                    // it.
                    if (scheduler != null) {
                        scheduler?.shutdownNow()
                        scheduler = null
                    }
                    // Poll until the device's lockdown record shows up.
                    scheduler = Executors.newSingleThreadScheduledExecutor()
                    // First check after 100 ms, then every 500 ms. This continues until
                    // tryConnectLockdown finds the record or onDestroy shuts the scheduler down.
                    scheduler?.scheduleAtFixedRate(
                        Runnable { needsLockdownCheck = tryConnectLockdown() },
                        100,
                        500,
                        TimeUnit.MILLISECONDS
                    )
                }
            } else {
                // The connection is closed only on failure. On success it stays open for the
                // native layer.
                usbDeviceConnection.close()
                Analytics.Companion.getInstance().logEvent(this@UsbConnectService, "Transfer_to_IOS", "OTG_failed", "adddevice")
                broadcastAction("com.dalnonia.transfer.usb.failed")
            }
        })
    }

    @RequiresApi(26)
    private fun createForegroundNotification(intent: Intent): Notification {
        val title = this.packageName
        // Tapping the notification sends the same start intent back to this service.
        val pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE)
        val channelId = "icarefone"
        val channel = NotificationChannel(channelId, title, 4)
        channel.setShowBadge(true)
        channel.setLockscreenVisibility(1)
        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
        return Notification.Builder(
            this,
            channelId
        ).setContentTitle(getString(R.string.app_name))
            .setSmallIcon(R.mipmap.icon_logo).setContentIntent(pendingIntent).build()
    }

    private fun broadcastUuidChange(uuid1: String, uuid2: String, code: Int) {
        val intent = Intent("com.dalnonia.transfer.usb.change")
        intent.setPackage(packageName)
        intent.putExtra("uuid1", uuid1)
        intent.putExtra("uuid2", uuid2)
        // install is true unless the code is 0 or 268435492. OTG_noapp is logged in exactly those
        // two cases, so the event and the extra never disagree.
        intent.putExtra("install", code != 0 && code != 268435492L.toInt())
        sendBroadcast(intent)
        if (code == 0 || code == 268435492L.toInt()) {
            Analytics.Companion.getInstance().logEvent(this, "Transfer_to_IOS", "OTG_noapp", "")
        }
    }

    private fun broadcastSuccess(uuid: String, code: Int) {
        val intent = Intent("com.dalnonia.transfer.usb.success")
        intent.setPackage(packageName)
        intent.putExtra("uuid", uuid)
        // Uses the same two codes as broadcastUuidChange, so install is false and OTG_noapp is
        // logged for code 0 or 268435492.
        intent.putExtra("install", code != 0 && code != 268435492L.toInt())
        sendBroadcast(intent)
        if (code == 0 || code == 268435492L.toInt()) {
            Analytics.Companion.getInstance().logEvent(this, "Transfer_to_IOS", "OTG_noapp", "")
        }
    }

    private fun broadcastAction(action: String) {
        // Setting the package keeps every status broadcast inside this app.
        sendBroadcast(Intent(action).setPackage(packageName))
    }

    private fun broadcastDetached(name: String) {
        val intent = Intent("com.dalnonia.transfer.usb.detached")
        intent.setPackage(packageName)
        intent.putExtra("name", name)
        sendBroadcast(intent)
    }

    private fun submitInitTasks() {
        // Queues native USB initialisation before log initialisation on the shared background
        // executor.
        BackgroundExecutor.Companion.getInstance().execute(InitUsbTask)
        BackgroundExecutor.Companion.getInstance().execute(InitLogTask)
    }
}
