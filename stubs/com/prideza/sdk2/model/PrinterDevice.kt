/*
 * Stand-in for the printer SDK's device models (the maker's own SDK, not to be had here), with the
 * fields that the app reads.
 */
package com.prideza.sdk2.model

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.hardware.usb.UsbAccessory
import android.hardware.usb.UsbDevice

abstract class PrinterDevice

open class BluetoothPrinterDevice(
    private val device: BluetoothDevice?,
    val rssi: Int,
    val printerName: String?
) : PrinterDevice() {
    open val bluetoothDevice: BluetoothDevice get() = device!!
}

/** A Bluetooth printer known only by its address, such as one that Dart remembered. */
class MacBluetoothPrinterDevice(val mac: String, rssi: Int, printerName: String, val type: String) :
    BluetoothPrinterDevice(null, rssi, printerName) {
    override val bluetoothDevice: BluetoothDevice
        get() = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
}

class UsbPrinterDevice(val usbDevice: UsbDevice) : PrinterDevice()

class UsbAccessoryPrinterDevice(val usbAccessory: UsbAccessory) : PrinterDevice()

class SerialPortPrinterDevice(val path: String, val baudRate: Int) : PrinterDevice()

/** A network printer; a TCP probe learns only ip and port, so the rest stay unknown. */
class WifiPrinterDevice(
    val ip: String,
    val port: Int,
    val gateway: String? = null,
    val isDhcp: Boolean = false,
    val mac: String? = null,
    val version: String? = null,
    val sn: String? = null,
    val mfc: String? = null,
    val dhcpTimeout: Int = 0
) : PrinterDevice()
