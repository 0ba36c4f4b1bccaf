/*
 * Stand-in for the printer SDK's search (the maker's own, not to be had here). It looks on a
 * thread of its own and reports on the main thread: Bluetooth's bonded devices, UsbManager's
 * devices and accessories, the serial paths of the setting gprinter.serial.ports that exist, and
 * the host:port entries of the setting gprinter.wifi.hosts that take a TCP connection. Both
 * settings are comma-separated system properties, empty by default.
 */
package com.prideza.sdk2

import android.bluetooth.BluetoothAdapter
import com.prideza.sdk2.model.BluetoothPrinterDevice
import com.prideza.sdk2.model.SerialPortPrinterDevice
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice
import com.prideza.sdk2.model.UsbPrinterDevice
import com.prideza.sdk2.model.WifiPrinterDevice
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

private const val BAUD_RATE = 115200

class PrinterFinder {
    interface SearchPrinterResultListener {
        fun onSearchBluetoothPrinter(printerDevice: BluetoothPrinterDevice?)
        fun onSearchUsbPrinter(printerDevice: UsbPrinterDevice?)
        fun onSearchUsbPrinter(printerDevice: UsbAccessoryPrinterDevice?)
        fun onSearchNetworkPrinter(printerDevice: WifiPrinterDevice?)
        fun onSearchSerialPortPrinter(printerDevice: SerialPortPrinterDevice?)
        fun onSearchCompleted()
    }

    /** The running search's flag; stopSearchDevice clears it, and nothing more is reported. */
    @Volatile
    private var running: AtomicBoolean? = null

    fun searchPrinters(listener: SearchPrinterResultListener) = search(ConnectType.values().toList(), listener)

    fun searchPrinters(type: ConnectType, listener: SearchPrinterResultListener) = search(listOf(type), listener)

    fun stopSearchDevice() {
        running?.set(false)
        running = null
    }

    private fun search(types: List<ConnectType>, listener: SearchPrinterResultListener) {
        stopSearchDevice()
        val run = AtomicBoolean(true)
        running = run
        Thread {
            // A kind that fails, such as Bluetooth without permission, leaves the others searched.
            types.forEach { type -> if (run.get()) runCatching { find(type, run, listener) } }
            mainHandler.post { if (run.compareAndSet(true, false)) listener.onSearchCompleted() }
        }.start()
    }

    private fun find(type: ConnectType, run: AtomicBoolean, listener: SearchPrinterResultListener) {
        fun report(block: () -> Unit) = mainHandler.post { if (run.get()) block() }
        when (type) {
            ConnectType.BLUETOOTH -> BluetoothAdapter.getDefaultAdapter()?.bondedDevices?.forEach {
                val printer = BluetoothPrinterDevice(it, 0, it.name)
                report { listener.onSearchBluetoothPrinter(printer) }
            }
            ConnectType.USB_DEVICE -> usbManager().deviceList.values.forEach {
                report { listener.onSearchUsbPrinter(UsbPrinterDevice(it)) }
            }
            ConnectType.USB_ACCESSORY -> usbManager().accessoryList?.forEach {
                report { listener.onSearchUsbPrinter(UsbAccessoryPrinterDevice(it)) }
            }
            ConnectType.SERIAL_PORT -> setting("gprinter.serial.ports").filter { File(it).exists() }.forEach {
                report { listener.onSearchSerialPortPrinter(SerialPortPrinterDevice(it, BAUD_RATE)) }
            }
            ConnectType.WIFI -> setting("gprinter.wifi.hosts").forEach { entry ->
                val host = entry.substringBeforeLast(':')
                val port = entry.substringAfterLast(':').toInt()
                val answers = runCatching { Socket().use { it.connect(InetSocketAddress(host, port), TIMEOUT_MS) } }
                if (run.get() && answers.isSuccess) report { listener.onSearchNetworkPrinter(WifiPrinterDevice(host, port)) }
            }
        }
    }

    private fun setting(name: String) =
        System.getProperty(name, "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
}
