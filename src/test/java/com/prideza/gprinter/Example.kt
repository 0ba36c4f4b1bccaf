package com.prideza.gprinter

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import android.view.ViewGroup
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import renderer.TextWebView
import unnamed.PORT

/**
 * The start, no test: plays the Dart side of the app against the real MainActivity, with a printer
 * stand-in on the loopback address. Run it with `mvn -q test -Dtest=Example`; -Dexample.text and
 * -Dexample.page change what is printed and the page that is exported.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val printer = PrinterServer(byteArrayOf(0x12, 0x34))
        System.setProperty("gprinter.wifi.hosts", printer.address)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val dart = DartSide(activity)
        var shown = 0
        // Settles first, so that Dart calls arriving after a step's reply still print under that
        // step. shown counts the calls already printed.
        fun show(step: String, reply: Any?) {
            println("$step -> $reply")
            DartSide.settle()
            dart.calls.drop(shown).forEach { println("  Dart got $it") }
            shown = dart.calls.size
        }

        show("initialize", dart.host("initialize"))
        show("startScan(ETHERNET)", dart.host("startScan", PORT.ETHERNET))
        val id = dart.calls("onScan").firstOrNull()?.removePrefix("onScan [")?.substringBefore(',')
            ?: error("No printer found at ${printer.address}")
        show("connect($id)", dart.host("connect", id))
        val text = System.getProperty("example.text", "Hello, printer\n").toByteArray()
        show("transmit", dart.host("transmit", id, byteArrayOf(0x1B, 0x40)))
        show("print", dart.host("print", id, text, 384L, 1L, false))
        show("disconnect", dart.host("disconnect", id))
        println("The printer received: ${printer.received().joinToString(" ") { "%02X".format(it) }}")

        val webView = TextWebView(activity)
        webView.loadData(System.getProperty("example.page", "<h1>Receipt</h1><p>Thank you.</p>"), "text/html", null)
        activity.addContentView(webView, ViewGroup.LayoutParams(400, 600))
        // Registered under id 1, the webViewId that the export request names below.
        WebViewFlutterAndroidExternalApi.registerWebView(activity.flutterEngine!!, 1L, webView)
        val pdf = File(activity.cacheDir, "receipt.pdf")
        // 8268 by 11693 mils is a page of 8.268 by 11.693 inches. The output must lie inside the
        // cache directory.
        val arguments = mapOf("webViewId" to 1L, "title" to "Receipt", "widthMils" to 8268, "heightMils" to 11693, "outputPath" to pdf.path)
        show("exportPdf", dart.webPrint("exportPdf", arguments).await())
        val pages = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY).use { PdfRenderer(it).use { r -> r.pageCount } }
        println("PDF ${pdf.path}: ${pdf.length()} bytes, $pages page(s)")
        // Names a path that no export is writing, so there is nothing to cancel.
        show("cancelExport(other.pdf)", dart.webPrint("cancelExport", mapOf("outputPath" to File(activity.cacheDir, "other.pdf").path)).await())

        controller.pause().stop().destroy()
        // Destroying the activity closes the printer connection, as destroyTearsDown checks with a
        // count of 0.
        println("Activity destroyed; connected printers: ${com.prideza.sdk2.Printer.getConnectedPrinters().size}")
        printer.close()
    }
}
