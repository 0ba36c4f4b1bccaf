package com.prideza.gprinter

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.hardware.usb.UsbAccessory
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import com.prideza.gprinter.DartSide.Companion.await
import com.prideza.gprinter.DartSide.Companion.settle
import com.prideza.sdk2.Printer
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowBluetoothDevice
import unnamed.PORT

@RunWith(RobolectricTestRunner::class)
class PrinterJobsTest {
    /**
     * Each test gets its own server on a fresh port, so ids from one test never match another's.
     */
    private val printer = PrinterServer(byteArrayOf(0x10, 0x04, 0x7F))
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var dart: DartSide
    private val wifiId get() = "127.0.0.1@${printer.port}"

    @Before
    fun start() {
        System.setProperty("gprinter.wifi.hosts", printer.address)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartSide(activity.get())
        // initialize answers [null], because a Unit reply carries null.
        assertEquals(listOf(null), dart.host("initialize"))
    }

    @After
    fun stop() {
        // Skipped when destroyTearsDown has already destroyed the activity.
        if (!activity.get().isDestroyed) activity.pause().stop().destroy()
        printer.close()
        // System properties outlive a test, so both are cleared for the next one.
        System.clearProperty("gprinter.wifi.hosts")
        System.clearProperty("gprinter.serial.ports")
    }

    private fun scan(port: PORT) {
        // Cleared first so that each scan's calls can be checked on their own. startScan replies
        // true at once, and the device calls come later.
        dart.calls.clear()
        assertEquals(listOf(true), dart.host("startScan", port))
        await { dart.calls("onScanComplete").isNotEmpty() }
    }

    private fun connectWifi(): String {
        scan(PORT.ETHERNET)
        // connect answers 1 for an id the scan reported. onConnected comes later, so the helper
        // waits for it.
        assertEquals(listOf(1L), dart.host("connect", wifiId))
        await { dart.calls("onConnected").isNotEmpty() }
        return wifiId
    }

    @Test
    fun scanReportsEachPortKindOnce() {
        val context = RuntimeEnvironment.getApplication()
        // Grants the Bluetooth permissions that the Bluetooth scans run under.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        val classic = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        val lowEnergy = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66")
        // One bonded device of each type. The expectations below have both the classic and the BLE
        // scan report only the classic device.
        shadowOf(lowEnergy).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(classic).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(setOf(classic, lowEnergy))
        val usb = context.getSystemService(Context.USB_SERVICE) as UsbManager
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "maker", "POS-80", "1.0",
            arrayOf(), "SN1", false, false, false, false, false).build(IUsbSerialReader.Default())
        shadowOf(usb).addOrUpdateUsbDevice(device, true)
        shadowOf(usb).setAttachedUsbAccessory(UsbAccessory("maker", "POS-58", "printer", "1.0", "", "SN2"))
        val serial = File.createTempFile("ttyS", null)
        // Two serial paths, one of them missing. Only the existing temp file is expected in the
        // serial scan.
        System.setProperty("gprinter.serial.ports", serial.path + ",/no/such/port")

        // Maps each port kind to the start of its single onScan call. UDP reports as ethernet,
        // with the same id as the Ethernet scan.
        val expected = mapOf(
            PORT.BLUETOOTH to "[00:11:22:33:44:55, bluetooth,",
            PORT.BLE_BLUETOOTH to "[00:11:22:33:44:55, bluetooth,",
            PORT.USB to "[/dev/bus/usb/001/002, usb,",
            PORT.USB_ACCESSORY to "[POS-58, usbaccessory,",
            PORT.SERIAL to "[${serial.path}, serial,",
            PORT.ETHERNET to "[$wifiId, ethernet,",
            PORT.UDP to "[$wifiId, ethernet,"
        )
        for ((port, scanned) in expected) {
            scan(port)
            // Every scan opens with onPreScan and no arguments, recorded as [].
            assertEquals(port.name, "onPreScan []", dart.calls.first())
            assertEquals(port.name, 1, dart.calls("onScan").size)
            assertTrue(dart.calls("onScan").single(), dart.calls("onScan").single().startsWith("onScan $scanned"))
            assertEquals(port.name, 1, dart.calls("onScanComplete").size)
        }
        scan(PORT.BLUETOOTH)
        // The BLE device was not reported by the Bluetooth scan, so connecting to its address
        // answers 0.
        assertEquals(listOf(0L), dart.host("connect", "00:11:22:33:44:66"))
        // A scan while one runs is refused.
        assertEquals(listOf(true), dart.host("startScan", PORT.USB))
        // The USB scan started just above has not completed, so the second start answers false.
        assertEquals(listOf(false), dart.host("startScan", PORT.USB))
    }

    @Test
    fun stopScanCompletesTheScanOnce() {
        dart.calls.clear()
        assertEquals(listOf(true), dart.host("startScan", PORT.ETHERNET))
        // Stopping ends the scan at once: the only calls are onPreScan and one onScanComplete.
        assertEquals(listOf(true), dart.host("stopScan"))
        settle()
        assertEquals(listOf("onPreScan []", "onScanComplete []"), dart.calls)
        // The timeout of a stopped scan sends nothing more.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13))
        assertEquals(1, dart.calls("onScanComplete").size)
    }

    @Test
    fun connectByScanIdOrJson() {
        val id = connectWifi()
        // The first three calls come from the scan: onPreScan, onScan and onScanComplete.
        // Connecting adds onConnecting and then onConnected.
        assertEquals(listOf("onConnecting", "onConnected"), dart.calls.drop(3).map { it.substringBefore(' ') })
        assertTrue(dart.calls("onConnected").single().startsWith("onConnected [$id, ethernet,"))
        // An id that no scan reported answers 0.
        assertEquals(listOf(0L), dart.host("connect", "nobody"))

        // A device JSON connects without a scan. The connect events report that address under
        // bluetooth.
        val json = """{"id":"00:11:22:33:44:77","name":"P","rssi":"-60","port":"bluetooth"}"""
        assertEquals(listOf(1L), dart.host("connect", json))
        await { dart.calls("onConnected").size == 2 }
        assertTrue(dart.calls("onConnecting").last().startsWith("onConnecting [00:11:22:33:44:77, bluetooth,"))
        // Each variant breaks one field (an rssi that is not a number, a port of ble, an empty
        // name), and each is refused with 0.
        for (bad in listOf(json.replace("-60", "abc"), json.replace("\"bluetooth\"", "\"ble\""), json.replace("\"P\"", "\"\""))) {
            assertEquals(bad, listOf(0L), dart.host("connect", bad))
        }
    }

    @Test
    fun transmitSendsTheBytes() {
        val id = connectWifi()
        assertEquals(listOf(null), dart.host("transmit", id, byteArrayOf(0x1B, 0x40)))
        assertEquals(listOf(null), dart.host("transmitWithParam", id, "AB".toByteArray(), mapOf("cut" to true)))
        await { printer.received().size == 4 }
        assertArrayEquals(byteArrayOf(0x1B, 0x40, 0x41, 0x42), printer.received())
        // An unknown id fails with an Exception reply whose message carries the id.
        assertEquals(listOf("Exception", "printer not found: nobody", null), dart.host("transmit", "nobody", byteArrayOf(1)))
    }

    @Test
    fun printSendsTheBytesThenSucceeds() {
        assertEquals(listOf("Exception", "当前没有打印机连接", null), dart.host("print", wifiId, byteArrayOf(1), 384L, 1L, false))
        val id = connectWifi()
        assertEquals(listOf(null), dart.host("print", id, "Hello\n".toByteArray(), 384L, 1L, true))
        await { printer.received().size == 6 }
        assertEquals("Hello\n", String(printer.received()))
    }

    @Test
    fun receivedBytesReachDartAsHex() {
        val id = connectWifi()
        dart.host("transmit", id, byteArrayOf(0x10, 0x04, 0x01))
        await { dart.calls("onReceive").isNotEmpty() }
        assertTrue(dart.calls("onReceive").single(), dart.calls("onReceive").single().startsWith("onReceive [$id, ethernet,"))
        assertTrue(dart.calls("onReceive").single().endsWith(", 10047F]"))
    }

    @Test
    fun disconnectById() {
        val id = connectWifi()
        // disconnect answers false for an unknown id and true for a connected one. onDisconnect
        // follows later.
        assertEquals(listOf(false), dart.host("disconnect", "nobody"))
        assertEquals(listOf(true), dart.host("disconnect", id))
        await { dart.calls("onDisconnect").isNotEmpty() }
        assertTrue(dart.calls("onDisconnect").single().startsWith("onDisconnect [$id, ethernet,"))
        assertEquals(0, Printer.getConnectedPrinters().size)
    }

    @Test
    fun destroyTearsDown() {
        connectWifi()
        dart.calls.clear()
        // A scan is left running so that destroy has to end it as well.
        assertEquals(listOf(true), dart.host("startScan", PORT.ETHERNET))
        activity.pause().stop().destroy()
        settle()
        assertEquals(0, Printer.getConnectedPrinters().size)
        // The listener went first, so the disconnect and the stopped scan send nothing to Dart.
        assertEquals(listOf("onPreScan []"), dart.calls)
        // The web print channel is unregistered on destroy, so its calls find no handler.
        assertEquals("notImplemented", dart.webPrint("cancelExport", mapOf("outputPath" to "x")).await())
    }
}
