package com.prideza.gprinter

import android.view.View
import android.view.ViewGroup
import com.prideza.gprinter.webprint.WebPrintRequest
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import renderer.TextWebView

@RunWith(RobolectricTestRunner::class)
class WebPrintTest {
    private lateinit var activity: ActivityController<MainActivity>
    private lateinit var dart: DartSide
    private lateinit var webView: TextWebView

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        dart = DartSide(activity.get())
        webView = page(7, "<p>Receipt</p>")
    }

    /**
     * The view must be both attached to the activity and registered under its id. A detached or
     * unknown view is answered with webview_not_found.
     */
    private fun page(id: Long, html: String) = TextWebView(activity.get()).also {
        it.loadData(html, "text/html", null)
        activity.get().addContentView(it, ViewGroup.LayoutParams(400, 600))
        WebViewFlutterAndroidExternalApi.registerWebView(activity.get().flutterEngine!!, id, it)
    }

    private fun output(name: String) = File(activity.get().cacheDir, name)

    /**
     * Every export uses 8268 by 11693 mils, with the output named inside the cache directory.
     */
    private fun export(name: String, id: Long = 7, title: Any? = "Receipt") = dart.webPrint(
        "exportPdf",
        mapOf("webViewId" to id, "title" to title, "widthMils" to 8268, "heightMils" to 11693, "outputPath" to output(name).path)
    )

    @Test
    fun exportWritesAPdfWhosePagesGrowWithTheText() {
        // A short page exports to a single page.
        assertEquals("{path=${output("short.pdf").path}, pageCount=1}", export("short.pdf").await())
        assertTrue(String(output("short.pdf").readBytes()).startsWith("%PDF-"))
        // The view is visible again once the export has ended.
        assertEquals(View.VISIBLE, webView.visibility)
        page(8, (1..2000).joinToString(" ") { "word$it" })
        // About 2000 words need four pages, so the page count grows with the text.
        assertEquals("{path=${output("long.pdf").path}, pageCount=4}", export("long.pdf", 8).await())
    }

    @Test
    fun exportRefusesBadRequests() {
        // A null title fails the parse as invalid_arguments, and the message names the argument.
        assertEquals("invalid_arguments: Missing or invalid title", export("a.pdf", title = null).await())
        assertEquals("webview_not_found: Live WebView is unavailable", export("a.pdf", 99).await())
        (webView.parent as ViewGroup).removeView(webView)
        // A view that is registered but detached also counts as unavailable.
        assertEquals("webview_not_found: Live WebView is unavailable", export("a.pdf").await())

        page(9, "text")
        output("old.pdf").writeText("kept")
        // An existing output file is refused rather than overwritten, and its contents stay as
        // they were.
        assertEquals("write_failed: Output already exists", export("old.pdf", 9).await())
        assertEquals("kept", output("old.pdf").readText())
    }

    @Test
    fun oneExportAtATimeAndDetachCancelsIt() {
        val first = export("first.pdf")
        // A second export while the first runs is refused at once, whatever its output path.
        assertEquals("export_in_progress: An export is already running", export("second.pdf").await())
        (webView.parent as ViewGroup).removeView(webView)
        // Detaching the view cancels the running export, removes its partial file and leaves the
        // view visible.
        assertEquals("export_cancelled: WebView detached", first.await())
        assertFalse(output("first.pdf").exists())
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun cancelExportByOutputPath() {
        val running = export("a.pdf")
        // cancelExport requires an outputPath key. A path that no running export writes answers
        // false and leaves the running export alone.
        assertEquals("invalid_arguments: Missing outputPath", dart.webPrint("cancelExport", mapOf("path" to "x")).await())
        assertEquals("false", dart.webPrint("cancelExport", mapOf("outputPath" to output("b.pdf").path)).await())
        assertNull(running.text)
        // The matching path answers true, and the running export then ends with export_cancelled.
        assertEquals("true", dart.webPrint("cancelExport", mapOf("outputPath" to output("a.pdf").path)).await())
        assertEquals("export_cancelled: Export cancelled", running.await())
    }

    @Test
    fun destroyCancelsTheExportAndRemovesTheChannel() {
        val running = export("a.pdf")
        activity.pause().stop().destroy()
        // Destroy cancels the running export and removes the channel, so a later export gets
        // notImplemented.
        assertEquals("export_cancelled: Activity destroyed", running.await())
        assertEquals("notImplemented", export("b.pdf").await())
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        assertEquals("notImplemented", dart.webPrint("printPage", null).await())
    }

    @Test
    fun requestChecksItsArguments() {
        val cache = activity.get().cacheDir
        // An empty title is accepted, and Int and Long numbers both pass through Number.
        val good = mapOf("webViewId" to 3, "title" to "", "widthMils" to 2000L, "heightMils" to 3000, "outputPath" to "$cache/x/a.pdf")
        val request = WebPrintRequest.parse(good, cache)
        assertEquals(listOf(3L, 2000, 3000, "$cache/x/a.pdf"), listOf(request.webViewId, request.widthMils, request.heightMils, request.output.path))
        // Each bad map throws IllegalArgumentException: a path that climbs out of the cache
        // through .., a width given as text, a zero height, and a missing webViewId.
        for (bad in listOf(good + ("outputPath" to "$cache/../a.pdf"), good + ("widthMils" to "wide"), good + ("heightMils" to 0), good - "webViewId")) {
            assertTrue(runCatching { WebPrintRequest.parse(bad, cache) }.exceptionOrNull() is IllegalArgumentException)
        }
    }
}
