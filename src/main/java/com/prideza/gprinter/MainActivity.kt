/*
 * Hosts the Flutter engine and attaches two native services to its messenger. The first is a
 * printer API implementation that serves Dart's PrinterHostApi calls and reports back through the
 * scan and connect Flutter APIs. The second is a web print bridge. Both are created when the
 * engine is configured, and onDestroy releases them before the activity itself.
 */
package com.prideza.gprinter

import com.prideza.gprinter.flutter.impl.PrinterApiImplementation
import com.prideza.gprinter.webprint.WebPrintBridge
import com.prideza.sdk2.model.PrinterDevice
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import unnamed.FlutterConnectApi
import unnamed.FlutterScanApi
import unnamed.PrinterHostApi

class MainActivity : FlutterActivity() {
    /** The devices of the latest scan, by the id that Dart connects with. */
    val devices = HashMap<String, PrinterDevice>()
    private var printerApi: PrinterApiImplementation? = null
    private var webPrintBridge: WebPrintBridge? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        // The Flutter API senders are set on the implementation before setUp registers it, so the
        // first Dart call already finds them in place.
        printerApi = PrinterApiImplementation(this).also {
            it.flutterConnApi = FlutterConnectApi(messenger)
            it.flutterScanApi = FlutterScanApi(messenger)
            PrinterHostApi.setUp(messenger, it)
        }
        webPrintBridge = WebPrintBridge(this, flutterEngine)
    }

    override fun onDestroy() {
        // Both fields stay null if configureFlutterEngine never ran, and the ?. calls then skip
        // them.
        printerApi?.onDestroy()
        webPrintBridge?.dispose()
        super.onDestroy()
    }
}
