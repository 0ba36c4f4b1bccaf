/*
 * Connects a Flutter host API to the printer SDK: it scans for printers, connects, sends raw bytes
 * and forwards connection and read events back through the Flutter callback APIs. startScan fills
 * context.devices, keyed by the id that getPrinterJson builds, and connect looks devices up there
 * by the same id. transmit, print and disconnect instead search Printer.getConnectedPrinters() and
 * rebuild each printer's id to match it. isScanning and a per-scan AtomicBoolean are shared so
 * that the first of SDK completion, the 12-second timeout, stopScan or a start error sends
 * onScanComplete, and any later one does nothing. initialize must run first, because connection
 * events only arrive after it registers this object as listener.
 */
package com.prideza.gprinter.flutter.impl

import android.bluetooth.BluetoothDevice
import android.text.TextUtils
import android.util.Log
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.prideza.gprinter.MainActivity
import com.prideza.gprinter.flutter.PrintUtil
import com.prideza.gprinter.flutter.pool.ThreadPool
import com.prideza.sdk2.ConnectType
import com.prideza.sdk2.ConnectionListener
import com.prideza.sdk2.Printer
import com.prideza.sdk2.PrinterFinder
import com.prideza.sdk2.PrinterReadDataListener
import com.prideza.sdk2.model.BluetoothPrinterDevice
import com.prideza.sdk2.model.MacBluetoothPrinterDevice
import com.prideza.sdk2.model.PrinterDevice
import com.prideza.sdk2.model.SerialPortPrinterDevice
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice
import com.prideza.sdk2.model.UsbPrinterDevice
import com.prideza.sdk2.model.WifiPrinterDevice
import java.util.concurrent.atomic.AtomicBoolean
import unnamed.FlutterConnectApi
import unnamed.FlutterScanApi
import unnamed.PORT
import unnamed.PrinterHostApi

/**
 * Serves as both the host API called from Flutter and the SDK connection listener. Every outgoing
 * Flutter call uses a safe call, so it is skipped while the matching API field is still null.
 */
class PrinterApiImplementation(private val context: MainActivity) : PrinterHostApi,
    ConnectionListener {

    var flutterConnApi: FlutterConnectApi? = null
    var flutterScanApi: FlutterScanApi? = null
    /**
     * Blocks a second startScan while true. finishScan, stopScan, the start-error path and
     * onDestroy all set it back to false.
     */
    var isScanning: Boolean = false
    /**
     * Holds the completion flag of the scan in progress, so stopScan can finish a scan it did not
     * start. finishScan clears it only while it still refers to the same flag, so an older scan's
     * completion cannot clear a newer one.
     */
    private var activeScanCompletion: AtomicBoolean? = null
    val tag: String = "HostApi"


    /**
     * Without this registration, onPrinterConnected, onPrinterConnectFail and onPrinterDisconnect
     * never run, and Flutter gets no connection events.
     */
    override fun initialize() {
        Printer.addConnectionListener(this)
    }

    override fun startScan(type: PORT, callback: (Result<Boolean>) -> Unit) {
        Log.d(tag, ">startScan,port:$type")

        // Scan
        if (isScanning) {
            // A scan already in progress is left running, and the caller gets false instead of an
            // error.
            callback(Result.success(false))
            return
        }

        // A new flag for each call. The listener and the timeout capture it, so each can finish
        // only this scan.
        val scanCompletion = AtomicBoolean(false)
        activeScanCompletion = scanCompletion
        // Makes sure callback runs at most once. If callback(success) itself throws, the catch
        // block's respondOnce(failure) is ignored because the flag is already set.
        val responseCompletion = AtomicBoolean(false)
        fun respondOnce(result: Result<Boolean>) {
            if (responseCompletion.compareAndSet(false, true)) {
                callback(result)
            }
        }

        try {
            isScanning = true
            // Entries from an earlier scan are dropped, so connect by id only finds devices
            // reported by this scan.
            context.devices.clear()
            flutterScanApi?.onPreScan {}

            val listener = object : PrinterFinder.SearchPrinterResultListener {
                override fun onSearchBluetoothPrinter(printerDevice: BluetoothPrinterDevice?) {
                    printerDevice?.let { device ->
                        val mac = device.bluetoothDevice.address
                        // A device with no address has no id, so it is neither stored nor
                        // reported.
                        if (TextUtils.isEmpty(mac)) return

                        Log.e(
                            "onSearchBluetoothPrinter",
                            mac + ", " + device.bluetoothDevice.name + ": " + device.bluetoothDevice.type
                        )
                        // LE-only devices are not stored or sent to Flutter, and connect also
                        // refuses them. Classic and dual-mode devices pass.
                        if (device.bluetoothDevice.type != BluetoothDevice.DEVICE_TYPE_LE) {
                            val dev = getPrinterJson(ConnectType.BLUETOOTH, device)
                            // For Bluetooth the id is the MAC address. It is the key that connect
                            // later uses to look up context.devices.
                            val id = "" + dev["id"]
                            context.devices[id] = device
                            flutterScanApi?.onScan(id, "" + dev["port"], dev.toString()) { }
                        }
                    }
                }

                override fun onSearchUsbPrinter(printerDevice: UsbPrinterDevice?) {
                    printerDevice?.let { device ->
                        val deviceName = device.usbDevice.deviceName
                        if (TextUtils.isEmpty(deviceName)) return
                        // For USB devices the id is the device name, so an empty name is skipped
                        // one line above.
                        val dev = getPrinterJson(ConnectType.USB_DEVICE, device)
                        val id = "" + dev["id"]
                        context.devices[id] = device
                        flutterScanApi?.onScan(id, "" + dev["port"], dev.toString()) { }
                    }
                }

                override fun onSearchUsbPrinter(printerDevice: UsbAccessoryPrinterDevice?) {
                    printerDevice?.let { device ->
                        val model = device.usbAccessory.model
                        if (TextUtils.isEmpty(model)) return

                        // For accessories the model string is the id, name and path at once.
                        val dev = getPrinterJson(ConnectType.USB_ACCESSORY, device)
                        val id = "" + dev["id"]
                        context.devices[id] = device
                        flutterScanApi?.onScan(id, "" + dev["port"], dev.toString()) { }
                    }

                }

                override fun onSearchNetworkPrinter(printerDevice: WifiPrinterDevice?) {
                    printerDevice?.let { device ->
                        if (TextUtils.isEmpty(device.ip)) return
                        // The id here has the form ip@port, so the same IP with two ports gives
                        // two entries.
                        val dev = getPrinterJson(ConnectType.WIFI, device)
                        val id = "" + dev["id"]
                        context.devices[id] = device
                        flutterScanApi?.onScan(id, "" + dev["port"], dev.toString()) { }
                    }

                }

                override fun onSearchSerialPortPrinter(printerDevice: SerialPortPrinterDevice?) {
                    printerDevice?.let { device ->
                        if (TextUtils.isEmpty(device.path)) return
                        // The serial path is the id, so two reports with the same path replace
                        // each other in the map.
                        val dev = getPrinterJson(ConnectType.SERIAL_PORT, device)
                        val id = "" + dev["id"]
                        context.devices[id] = device
                        flutterScanApi?.onScan(id, "" + dev["port"], dev.toString()) { }
                    }
                }

                // The SDK's own end of search takes this scan's completion flag, so a timeout that
                // fires later finds the flag set and sends nothing.
                override fun onSearchCompleted() {
                    Log.d(tag, ">onSearchCompleted")
                    finishScan(scanCompletion)
                }
            }

            ThreadPool.removeAllCallbacksAndMessages()
            // Stop the search after 12 seconds if it is still running
            ThreadPool.postDelay({
                if (isScanning) {
                    try {
                        finder.stopSearchDevice()
                    } finally {
                        finishScan(scanCompletion)
                    }
                }
            }, 1000 * 12)

            // A PORT with no mapping uses the searchPrinters overload without a type.
            val searchType = getSearchType(type)
            if (searchType == null) {
                finder.searchPrinters(listener)
            } else {
                finder.searchPrinters(searchType, listener)
            }
            // Success means the search has started. Devices arrive later through onScan, and the
            // end arrives through onScanComplete.
            respondOnce(Result.success(true))
        } catch (error: Throwable) {
            isScanning = false
            // runCatching keeps a failing stop from replacing the original error, which is
            // reported just below.
            runCatching { finder.stopSearchDevice() }
            finishScan(scanCompletion)
            respondOnce(Result.failure(error))
        }
    }

    /**
     * The earlier state is captured before the reset, so onScanComplete is sent only when a scan
     * was really running. It is sent in finally, even when stopSearchDevice throws.
     */
    override fun stopScan(callback: (Result<Boolean>) -> Unit) {
        // StopScan
        val wasScanning = isScanning
        isScanning = false
        try {
            finder.stopSearchDevice()
            callback(Result.success(true))
        } catch (error: Throwable) {
            callback(Result.failure(error))
        } finally {
            if (wasScanning) {
                finishScan(activeScanCompletion)
            }
        }
    }

    /**
     * Returns 0 when no connect was attempted and 1 when Printer.connect was called. The real
     * outcome comes later through onPrinterConnected or onPrinterConnectFail, and thrown errors
     * become a failure result.
     */
    override fun connect(id: String, callback: (Result<Long>) -> Unit) {

        try {
            // An id beginning with a brace is taken as a JSON description of a Bluetooth printer
            // that need not come from the scan list.
            if (id.startsWith("{")) {
                Log.d(tag, ">connect :$id")
                val addrDev = JSON.parseObject(id)
                val deviceId = addrDev["id"]?.toString()
                val deviceName = addrDev["name"]?.toString()
                // rssi may arrive as a number or a string. A value of "-60" becomes -60, while
                // "abc" becomes null, which makes connect return 0.
                val rssi = addrDev["rssi"]?.toString()?.toIntOrNull()
                val port = addrDev["port"]?.toString()

                // All four fields must be present and port must be exactly "bluetooth". Otherwise
                // the call returns 0 without connecting.
                val printerDevice = if (
                    deviceId.isNullOrEmpty() ||
                    deviceName.isNullOrEmpty() ||
                    rssi == null ||
                    port != "bluetooth"
                ) {
                    callback(Result.success(0L))
                    return
                } else {
                    MacBluetoothPrinterDevice(deviceId, rssi, deviceName, port)
                }
                Printer.connect(printerDevice)
                val dev = getPrinterJson(null, printerDevice)
                flutterConnApi?.onConnecting(deviceId, "" + dev["port"], dev.toString()) {}
                callback(Result.success(1L))

            } else {
                Log.d(tag, ">connect,id:$id")

                // Only devices stored by the most recent startScan can be found here.
                val printerDevice = context.devices[id]

                if (printerDevice == null) {
                    callback(Result.success(0L))
                    return
                }

                // BLE-only devices are not connected from the scan list
                if (printerDevice is BluetoothPrinterDevice && printerDevice.bluetoothDevice.type == BluetoothDevice.DEVICE_TYPE_LE) {
                    callback(Result.success(0L))
                    return
                }
                Printer.connect(printerDevice)

                val dev = getPrinterJson(null, printerDevice)
                flutterConnApi?.onConnecting(id, "" + dev["port"], dev.toString()) {}
                callback(Result.success(1L))
            }
        } catch (ex: Throwable) {
            callback(Result.failure(ex))
        }
    }

    /**
     * Matches the id against ids rebuilt from the connected printers. Only the first match is
     * printed to, because of the found flag.
     */
    override fun transmit(id: String, data: ByteArray, callback: (Result<Unit>) -> Unit) {
        var found = false
        val connectedPrinters = Printer.getConnectedPrinters()
        for (p in connectedPrinters) {
            val json = getPrinterJson(p)
            if (!found && "${json["id"]}" == id) {
                found = true
                // Printing runs on ThreadPool, and the callback fires right after the task is
                // queued. Success therefore means the data was queued, and errors raised during
                // print do not reach this callback.
                ThreadPool.submit {
                    p.print(data)
                }
                callback(Result.success(Unit))
            }
        }
        if (!found) {
            Log.w(tag, "transmit: 未找到已连接设备 id=$id, connectedCount=${connectedPrinters.size}")
            callback(Result.failure(Exception("printer not found: $id")))
        }
    }

    override fun transmitWithParam(
        id: String,
        data: ByteArray,
        param: Any,
        callback: (Result<Unit>) -> Unit
    ) {
        // Delegates to transmit, so it matches, queues and calls back in the same way.
        transmit(id, data, callback)
    }

    /**
     * Returns true when a matching connected printer was found and asked to disconnect. Flutter
     * hears about the disconnect separately, through onPrinterDisconnect.
     */
    override fun disconnect(id: String): Boolean {
        // Disconnect
        Log.d(tag, ">disconnect,id:$id")

        var r = false
        val connectedPrinters = Printer.getConnectedPrinters()
        for (p in connectedPrinters) {
            val json = getPrinterJson(p)
            if ("${json["id"]}" == id) {
                Log.d(tag, ">do disconnect")
                r = true
                p.disconnect()
                break
            }
        }
        return r
    }

    override fun print(
        id: String,
        data: ByteArray,
        maxWidth: Long,
        count: Long,
        dither: Boolean,
        callback: (Result<Unit>) -> Unit
    ) {
        var lastP: Printer? = null
        val connectedPrinters = Printer.getConnectedPrinters()
        // Unlike transmit, this loop runs over the whole list and keeps the last match.
        for (p in connectedPrinters) {
            val json = getPrinterJson(p)
            if ("${json["id"]}" == id) {
                lastP = p
            }
        }
        if (lastP == null || !lastP.isConnected) {
            Log.d(tag, "当前没有打印机连接")
            callback(Result.failure(Exception("当前没有打印机连接")))
            return
        }

        // The callback runs on the ThreadPool worker after print returns or throws, so a success
        // here means print completed without an exception.
        ThreadPool.submit {
            try {
                lastP.print(data)
                callback(Result.success(Unit))
            } catch (e: Throwable) {
                e.printStackTrace()
                callback(Result.failure(e))
            }
        }
    }

    /**
     * The listener is removed first, then every connected printer is disconnected and the search
     * stopped. isScanning is cleared directly, not through finishScan, so no onScanComplete is
     * sent.
     */
    fun onDestroy() {
        Log.d(tag, ">onDestroy")
        Printer.removeConnectionListener(this)
        val connectedPrinters = Printer.getConnectedPrinters()
        for (p in connectedPrinters) {
            p.disconnect()
        }
        finder.stopSearchDevice()
        isScanning = false
    }

    override fun onPrinterConnected(printer: Printer?) {
        // Connected
        printer?.let { p ->
            // Device responses are forwarded only while connected. onPrinterDisconnect detaches
            // this listener again.
            p.setPrinterReadDataListener(readDataListener)
            val dev = getPrinterJson(printer)
            Log.d(tag, ">onPrinterConnected,dev:" + dev)
            flutterConnApi?.onConnected(
                "" + dev["id"],
                "" + dev["port"],
                dev.toString()
            ) {}
        }
    }

    override fun onPrinterConnectFail(printer: Printer?) {
        // ConnectFail
        printer?.let {
            val dev = getPrinterJson(printer)
            Log.d(tag, ">onPrinterConnectFail,dev:" + dev)
            flutterConnApi?.onConnectFail(
                "" + dev["id"],
                "" + dev["port"],
                dev.toString()
            ) {}
        }
    }

    override fun onPrinterDisconnect(printer: Printer?) {
        // Disconnect
        printer?.let { p ->
            p.setPrinterReadDataListener(null)
            val dev = getPrinterJson(printer)
            Log.d(tag, ">onPrinterDisconnect,dev:" + dev)
            flutterConnApi?.onDisconnect(
                "" + dev["id"],
                "" + dev["port"],
                dev.toString()
            ) {}
        }
    }

    /**
     * One finder is created on first use and shared by every scan and stop. A stopScan before any
     * scan creates it.
     */
    private val finder: PrinterFinder by lazy { PrinterFinder() }

    /**
     * Null payloads are ignored. The bytes become a hex string, and the Flutter call is posted to
     * the main thread, where Flutter platform-channel messages are expected.
     */
    private val readDataListener =
        PrinterReadDataListener { printer, bys ->
            if (bys != null) {
                val response = PrintUtil.byteArr2HexStr(bys)
                val dev = getPrinterJson(printer)
                ThreadPool.onMainScheduler {
                    flutterConnApi?.onReceive(
                        "" + dev["id"],
                        "" + dev["port"],
                        dev.toString(),
                        response
                    ) {}
                }
            }
        }

    /**
     * compareAndSet lets exactly one caller per scan send onScanComplete. A null flag, as from
     * stopScan with no active scan, does nothing.
     */
    private fun finishScan(completion: AtomicBoolean?) {
        if (completion?.compareAndSet(false, true) == true) {
            isScanning = false
            if (activeScanCompletion === completion) {
                activeScanCompletion = null
            }
            flutterScanApi?.onScanComplete {}
        }
    }

    /**
     * Classic and BLE Bluetooth both search as BLUETOOTH, and ETHERNET and UDP both search as
     * WIFI. Any other PORT gives null, which the caller treats as no type filter.
     */
    private fun getSearchType(type: PORT): ConnectType? {
        return when (type) {
            PORT.BLE_BLUETOOTH -> ConnectType.BLUETOOTH
            PORT.BLUETOOTH -> ConnectType.BLUETOOTH
            PORT.USB -> ConnectType.USB_DEVICE
            PORT.USB_ACCESSORY -> ConnectType.USB_ACCESSORY
            PORT.SERIAL -> ConnectType.SERIAL_PORT
            PORT.ETHERNET -> ConnectType.WIFI
            PORT.UDP -> ConnectType.WIFI
            else -> null
        }
    }

    private fun getPrinterJson(printer: Printer?): JSONObject {
        // The MacBluetoothPrinterDevice branch is tested first, so it takes its own branch in the
        // type-based builder. A null printer or an unrecognized device gives an empty object.
        return when (val device = printer?.printerDevice) {
            is MacBluetoothPrinterDevice -> getPrinterJson(ConnectType.BLUETOOTH, device)
            is BluetoothPrinterDevice -> getPrinterJson(ConnectType.BLUETOOTH, device)
            is UsbPrinterDevice -> getPrinterJson(ConnectType.USB_DEVICE, device)
            is UsbAccessoryPrinterDevice -> getPrinterJson(ConnectType.USB_ACCESSORY, device)
            is WifiPrinterDevice -> getPrinterJson(ConnectType.WIFI, device)
            is SerialPortPrinterDevice -> getPrinterJson(ConnectType.SERIAL_PORT, device)
            else -> JSONObject()
        }
    }

    // Without a type, the kind of device decides which fields are written
    fun getPrinterJson(type: ConnectType?, device: PrinterDevice): JSONObject {
        // The when picks the first branch that matches. A MacBluetoothPrinterDevice always takes
        // the first branch whatever the type, while an explicit type casts the device, so a type
        // that does not fit the device throws ClassCastException.
        val json = JSONObject()

        when {
            device is MacBluetoothPrinterDevice -> {
                json["mac"] = device.mac
                json["rssi"] = device.rssi
                json["id"] = device.mac
                json["name"] = device.printerName
                json["port"] = device.type
            }

            // && binds tighter than ||, so this means type BLUETOOTH, or no type and a
            // BluetoothPrinterDevice. The port string reports an LE-only device as "ble" and all
            // others as "bluetooth".
            ConnectType.BLUETOOTH == type || type == null && device is BluetoothPrinterDevice -> {
                val bluetoothPrinter = device as BluetoothPrinterDevice
                val mac = bluetoothPrinter.bluetoothDevice.address
                json["mac"] = mac
                json["rssi"] = bluetoothPrinter.rssi
                json["id"] = mac
                json["name"] = bluetoothPrinter.printerName
                json["port"] =
                    if (bluetoothPrinter.bluetoothDevice.type == BluetoothDevice.DEVICE_TYPE_LE) "ble" else "bluetooth"
            }

            // The id is the device name, the same value used as the key in the scan map.
            ConnectType.USB_DEVICE == type || type == null && device is UsbPrinterDevice -> {
                val usbPrinter = device as UsbPrinterDevice
                val path = usbPrinter.usbDevice.deviceName
                json["id"] = path
                json["name"] = path
                json["path"] = path
                json["productName"] = usbPrinter.usbDevice.productName
                json["vendorId"] = usbPrinter.usbDevice.vendorId
                json["productId"] = usbPrinter.usbDevice.productId
                json["port"] = "usb"
            }

            ConnectType.USB_ACCESSORY == type || type == null && device is UsbAccessoryPrinterDevice -> {
                val accessoryPrinter = device as UsbAccessoryPrinterDevice
                val path = accessoryPrinter.usbAccessory.model
                json["id"] = path
                json["name"] = path
                json["path"] = path
                json["port"] = "usbaccessory"
            }

            ConnectType.SERIAL_PORT == type || type == null && device is SerialPortPrinterDevice -> {
                val serialPrinter = device as SerialPortPrinterDevice
                json["id"] = serialPrinter.path
                json["name"] = serialPrinter.path
                json["baudRate"] = serialPrinter.baudRate
                json["path"] = serialPrinter.path
                json["port"] = "serial"
            }

            ConnectType.WIFI == type || type == null && device is WifiPrinterDevice -> {
                val wifiPrinter = device as WifiPrinterDevice
                val ip = wifiPrinter.ip
                json["id"] = ip + "@" + wifiPrinter.port
                json["name"] = ip
                json["ip"] = ip
                json["port"] = wifiPrinter.port
                json["gateway"] = wifiPrinter.gateway
                json["dhcp"] = wifiPrinter.isDhcp
                json["mac"] = wifiPrinter.mac
                json["version"] = wifiPrinter.version
                json["sn"] = wifiPrinter.sn
                json["mfc"] = wifiPrinter.mfc
                json["dhcpTimeout"] = wifiPrinter.dhcpTimeout
                json["port"] = "ethernet"
            }
        }
        // If no branch matched, for example no type and an unrecognized device, the object comes
        // back empty.
        return json
    }
}
