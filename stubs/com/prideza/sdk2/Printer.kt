/*
 * Stand-in for the printer SDK (the maker's own, not to be had here), doing real I/O: a WIFI
 * printer is a TCP socket, a Bluetooth one an RFCOMM socket, a USB device its bulk endpoints, a USB
 * accessory its descriptor, a serial port its path. Connection events come on the main thread,
 * read data on the printer's reader thread.
 */
package com.prideza.sdk2

import android.content.Context
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.Looper
import com.prideza.sdk2.model.BluetoothPrinterDevice
import com.prideza.sdk2.model.PrinterDevice
import com.prideza.sdk2.model.SerialPortPrinterDevice
import com.prideza.sdk2.model.UsbAccessoryPrinterDevice
import com.prideza.sdk2.model.UsbPrinterDevice
import com.prideza.sdk2.model.WifiPrinterDevice
import java.io.Closeable
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

enum class ConnectType { BLUETOOTH, USB_DEVICE, USB_ACCESSORY, SERIAL_PORT, WIFI }

interface ConnectionListener {
    fun onPrinterConnected(printer: Printer?)
    fun onPrinterConnectFail(printer: Printer?)
    fun onPrinterDisconnect(printer: Printer?)
}

fun interface PrinterReadDataListener {
    fun onPrinterReadData(printer: Printer?, data: ByteArray?)
}

internal val mainHandler = Handler(Looper.getMainLooper())

internal fun usbManager(): UsbManager {
    val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null)
    return (application as Context).getSystemService(Context.USB_SERVICE) as UsbManager
}

internal const val TIMEOUT_MS = 3000

private val SERIAL_PORT_PROFILE = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

class Printer private constructor(val printerDevice: PrinterDevice) {
    @Volatile
    var isConnected = false
        private set
    private var input: InputStream? = null
    private var output: OutputStream? = null
    private val closeables = mutableListOf<Closeable>()
    @Volatile
    private var readListener: PrinterReadDataListener? = null

    fun setPrinterReadDataListener(listener: PrinterReadDataListener?) {
        readListener = listener
    }

    fun print(data: ByteArray) {
        val out = output ?: throw IOException("Printer is not connected")
        synchronized(out) {
            out.write(data)
            out.flush()
        }
    }

    fun disconnect() {
        if (!connected.remove(this)) return
        isConnected = false
        closeables.forEach { runCatching { it.close() } }
        mainHandler.post { listeners.forEach { it.onPrinterDisconnect(this) } }
    }

    private fun open() {
        when (val device = printerDevice) {
            is WifiPrinterDevice -> Socket().also {
                closeables += it
                it.connect(InetSocketAddress(device.ip, device.port), TIMEOUT_MS)
                link(it.getInputStream(), it.getOutputStream())
            }
            is BluetoothPrinterDevice -> device.bluetoothDevice.createRfcommSocketToServiceRecord(SERIAL_PORT_PROFILE).also {
                closeables += it
                it.connect()
                link(it.inputStream, it.outputStream)
            }
            is UsbPrinterDevice -> openUsb(device)
            is UsbAccessoryPrinterDevice -> {
                val descriptor = usbManager().openAccessory(device.usbAccessory) ?: throw IOException("Accessory not opened")
                closeables += descriptor
                link(FileInputStream(descriptor.fileDescriptor), FileOutputStream(descriptor.fileDescriptor))
            }
            is SerialPortPrinterDevice -> link(FileInputStream(device.path), FileOutputStream(device.path, true))
            else -> throw IOException("Unknown printer device")
        }
        isConnected = true
        connected += this
        Thread(::read, "printer-reader").apply { isDaemon = true }.start()
    }

    private fun openUsb(device: UsbPrinterDevice) {
        val usbDevice = device.usbDevice
        val usbInterface = (0 until usbDevice.interfaceCount).map { usbDevice.getInterface(it) }
            .firstOrNull { bulk(it, UsbConstants.USB_DIR_OUT) != null } ?: throw IOException("No bulk out endpoint")
        val connection: UsbDeviceConnection = usbManager().openDevice(usbDevice) ?: throw IOException("Device not opened")
        closeables += Closeable { connection.close() }
        if (!connection.claimInterface(usbInterface, true)) throw IOException("Interface not claimed")
        val out = bulk(usbInterface, UsbConstants.USB_DIR_OUT)!!
        val inEndpoint = bulk(usbInterface, UsbConstants.USB_DIR_IN)
        link(
            object : InputStream() {
                override fun read() = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }
                override fun read(b: ByteArray, off: Int, len: Int): Int {
                    if (inEndpoint == null || !isConnected) return -1
                    return connection.bulkTransfer(inEndpoint, b, off, len, 0).coerceAtLeast(0)
                }
            },
            object : OutputStream() {
                override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                override fun write(b: ByteArray, off: Int, len: Int) {
                    if (connection.bulkTransfer(out, b, off, len, TIMEOUT_MS) < 0) throw IOException("USB transfer failed")
                }
            }
        )
    }

    private fun bulk(usbInterface: android.hardware.usb.UsbInterface, direction: Int): UsbEndpoint? =
        (0 until usbInterface.endpointCount).map { usbInterface.getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == direction }

    private fun link(input: InputStream, output: OutputStream) {
        this.input = input
        this.output = output
        closeables += input
        closeables += output
    }

    private fun read() {
        val buffer = ByteArray(1024)
        runCatching {
            while (isConnected) {
                val count = input!!.read(buffer)
                if (count < 0) break
                if (count > 0) readListener?.onPrinterReadData(this, buffer.copyOf(count))
            }
        }
    }

    companion object {
        private val listeners = CopyOnWriteArrayList<ConnectionListener>()
        private val connected = CopyOnWriteArrayList<Printer>()

        fun addConnectionListener(listener: ConnectionListener) {
            listeners.addIfAbsent(listener)
        }

        fun removeConnectionListener(listener: ConnectionListener) {
            listeners.remove(listener)
        }

        fun getConnectedPrinters(): List<Printer> = connected.toList()

        /** Connects off the main thread; the outcome reaches every listener on the main thread. */
        fun connect(device: PrinterDevice) {
            val printer = Printer(device)
            Thread {
                val opened = runCatching { printer.open() }.isSuccess
                if (!opened) printer.closeables.forEach { runCatching { it.close() } }
                mainHandler.post {
                    listeners.forEach { if (opened) it.onPrinterConnected(printer) else it.onPrinterConnectFail(printer) }
                }
            }.start()
        }
    }
}
