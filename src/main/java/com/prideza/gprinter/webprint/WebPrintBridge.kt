/*
 * Exports the content of a live WebView as a PDF file for Dart callers over the "gplife/web_print"
 * method channel. An exportPdf call checks its arguments and looks up the WebView, then hands them
 * to an Export. The Export hides the view, arms a 55-second timeout and drives the print adapter
 * through onStart, onLayout and onWrite. It then reopens the file with PdfRenderer to count the
 * pages. The pending field holds the single running export, and Export.finish ends each export
 * with exactly one reply. cancelExport and dispose reach a running export only through finish.
 */
package com.prideza.gprinter.webprint

import android.app.Activity
import android.graphics.pdf.PdfRenderer
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.WebPrintCallbacks
import android.view.View
import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.webviewflutter.WebViewFlutterAndroidExternalApi
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Owns one export transaction at a time. Framework callbacks are handled on the main thread.
 */
class WebPrintBridge(
    private val activity: Activity,
    private val engine: FlutterEngine
) {
    private val handler = Handler(Looper.getMainLooper())
    private val channel = MethodChannel(
        engine.dartExecutor.binaryMessenger,
        "gplife/web_print"
    )
    /**
     * Holds the running export, if any; a second exportPdf is refused while it is set, and finish
     * clears it.
     */
    private var pending: Export? = null
    private var disposed = false

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "exportPdf" -> {
                    // The checks run in this order: disposed, busy, arguments, WebView. Each
                    // failure replies with an error and returns before pending is set.
                    if (disposed) {
                        result.error("export_cancelled", "Bridge disposed", null)
                        return@setMethodCallHandler
                    }
                    if (pending != null) {
                        result.error("export_in_progress", "An export is already running", null)
                        return@setMethodCallHandler
                    }
                    val request = try {
                        WebPrintRequest.parse(call.arguments, activity.cacheDir)
                    } catch (error: Exception) {
                        result.error("invalid_arguments", error.message, null)
                        return@setMethodCallHandler
                    }
                    val webView = WebViewFlutterAndroidExternalApi
                        .getWebView(engine, request.webViewId)
                    // A detached WebView is refused up front; a detach after this point is caught
                    // by the Export's attach-state listener instead.
                    if (webView == null || !webView.isAttachedToWindow) {
                        result.error("webview_not_found", "Live WebView is unavailable", null)
                        return@setMethodCallHandler
                    }
                    val export = Export(request, webView, result)
                    pending = export
                    export.start()
                }
                "cancelExport" -> {
                    // An export is cancelled only when its output path string exactly equals the
                    // one given. For example, if a pending export writes "/cache/a.pdf", the
                    // argument "/cache/a.pdf" finishes it and replies true, while any other path
                    // replies false and changes nothing.
                    val path = (call.arguments as? Map<*, *>)?.get("outputPath") as? String
                    if (path == null) {
                        result.error("invalid_arguments", "Missing outputPath", null)
                        return@setMethodCallHandler
                    }
                    val current = pending
                    val matches = current?.request?.output?.path == path
                    // finish sends export_cancelled to the original exportPdf caller; this cancel
                    // call only gets the boolean.
                    if (matches) current?.finish("export_cancelled", "Export cancelled")
                    result.success(matches)
                }
                else -> result.notImplemented()
            }
        }
    }

    /**
     * After this, new channel calls are no longer handled, and a running export's caller receives
     * an error instead of waiting forever.
     */
    fun dispose() {
        disposed = true
        channel.setMethodCallHandler(null)
        pending?.finish("export_cancelled", "Activity destroyed")
    }

    private inner class Export(
        val request: WebPrintRequest,
        val webView: WebView,
        val result: MethodChannel.Result
    ) : View.OnAttachStateChangeListener {
        /**
         * Set once by finish through compareAndSet, so only the first finish replies. Late adapter
         * callbacks check it and do nothing.
         */
        val completed = AtomicBoolean(false)
        private val signal = CancellationSignal()
        private var adapter: PrintDocumentAdapter? = null
        private var descriptor: ParcelFileDescriptor? = null
        /**
         * Saved in start so that finish can put back whatever visibility the WebView had before.
         */
        private var originalVisibility = View.VISIBLE
        private var visibilitySuppressed = false
        /**
         * Becomes true only after createNewFile succeeds, so a failed export deletes a file it
         * created and never a file that already existed.
         */
        private var ownsOutput = false
        /**
         * Keeps a repeated onLayoutFinished from starting a second write.
         */
        private var writing = false
        private val timeout = Runnable {
            finish("export_timeout", "PDF export exceeded 55 seconds")
        }

        fun start() {
            // Registered before the view is hidden, so a detach at any later point finishes the
            // export as cancelled.
            webView.addOnAttachStateChangeListener(this)
            originalVisibility = webView.visibility
            // The WebView stays hidden during the export; finish() restores its visibility.
            webView.visibility = View.INVISIBLE
            visibilitySuppressed = true
            // Armed before the adapter is created, so even a layout that never calls back ends
            // after 55,000 ms; finish removes it.
            handler.postDelayed(timeout, 55_000)
            try {
                // A blank title falls back to "Web page".
                val createdAdapter = webView.createPrintDocumentAdapter(request.title.ifBlank {
                    "Web page"
                })
                adapter = createdAdapter
                // The page size comes from the request in mils, which are thousandths of an inch;
                // for example, 8268 × 11693 mils is 210 × 297 mm. Output is 600 dpi colour with no
                // margins.
                val attributes = PrintAttributes.Builder()
                    .setMediaSize(
                        PrintAttributes.MediaSize(
                            "GPL_WEB",
                            "Web page",
                            request.widthMils,
                            request.heightMils
                        )
                    )
                    .setResolution(PrintAttributes.Resolution("GPL_PDF", "PDF", 600, 600))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                    .build()
                // onStart runs before the first onLayout, which receives null as the old
                // attributes.
                createdAdapter.onStart()
                createdAdapter.onLayout(
                    null,
                    attributes,
                    signal,
                    object : WebPrintCallbacks.Layout() {
                        override fun onLayoutFinished(
                            info: PrintDocumentInfo,
                            changed: Boolean
                        ) = onMain { if (!completed.get() && !writing) write() }

                        override fun onLayoutFailed(error: CharSequence?) = onMain {
                            finish("layout_failed", error?.toString())
                        }

                        override fun onLayoutCancelled() = onMain {
                            finish("export_cancelled", "Layout cancelled")
                        }
                    },
                    null
                )
            } catch (error: Exception) {
                // Covers exceptions thrown while the adapter is created or laid out.
                finish("layout_failed", error.message)
            }
        }

        private fun write() {
            writing = true
            try {
                // mkdirs does nothing if the directory already exists.
                request.output.parentFile!!.mkdirs()
                // Refusing an existing file happens before ownsOutput is set, so that file is left
                // untouched.
                if (!request.output.createNewFile()) {
                    throw IllegalStateException("Output already exists")
                }
                ownsOutput = true
                val pfd = ParcelFileDescriptor.open(
                    request.output,
                    ParcelFileDescriptor.MODE_TRUNCATE or ParcelFileDescriptor.MODE_READ_WRITE
                )
                // Stored so that finish closes it on every path, including failure and timeout.
                descriptor = pfd
                adapter!!.onWrite(
                    arrayOf(PageRange.ALL_PAGES),
                    pfd,
                    signal,
                    object : WebPrintCallbacks.Write() {
                        override fun onWriteFinished(pages: Array<out PageRange>?) =
                            onMain { if (!completed.get()) verify() }

                        override fun onWriteFailed(error: CharSequence?) =
                            onMain { finish("write_failed", error?.toString()) }

                        override fun onWriteCancelled() =
                            onMain { finish("export_cancelled", "Write cancelled") }
                    }
                )
            } catch (error: Exception) {
                finish("write_failed", error.message)
            }
        }

        /**
         * The write descriptor is closed before the file is reopened read-only. PdfRenderer then
         * parses it to get the page count.
         */
        private fun verify() {
            try {
                descriptor?.close()
                descriptor = null
                val count = ParcelFileDescriptor.open(
                    request.output,
                    ParcelFileDescriptor.MODE_READ_ONLY
                ).use { pfd ->
                    PdfRenderer(pfd).use { it.pageCount }
                }
                // A PDF with no pages or a zero-length file counts as a failure, and so does a
                // parse error in the catch below.
                if (count <= 0 || request.output.length() == 0L) {
                    finish("empty_pdf", "No printable pages")
                } else {
                    finish(null, null, count)
                }
            } catch (error: Exception) {
                finish("empty_pdf", error.message)
            }
        }

        /**
         * A null code means success. The steps run in order: stop the timer and listener, cancel
         * the signal only on error, close the descriptor, call onFinish, restore visibility,
         * delete the owned output on error, free the slot, reply. Cleanup calls sit in runCatching
         * so that a throw cannot block the reply.
         */
        fun finish(code: String?, message: String?, pages: Int = 0) {
            if (!completed.compareAndSet(false, true)) return
            handler.removeCallbacks(timeout)
            webView.removeOnAttachStateChangeListener(this)
            if (code != null) runCatching { signal.cancel() }
            runCatching { descriptor?.close() }
            descriptor = null
            runCatching { adapter?.onFinish() }
            adapter = null
            if (visibilitySuppressed) {
                webView.visibility = originalVisibility
                visibilitySuppressed = false
            }
            if (code != null && ownsOutput) request.output.delete()
            // The identity check frees the slot only if this export still holds it.
            if (pending === this) pending = null
            if (code == null) {
                // For example, a three-page PDF replies with the output path and pageCount 3.
                result.success(
                    mapOf("path" to request.output.path, "pageCount" to pages)
                )
            } else {
                result.error(code, message, null)
            }
        }

        private fun onMain(block: () -> Unit) {
            // Runs the block inline when already on the main thread; from any other thread it is
            // posted to the main looper.
            if (Looper.myLooper() == Looper.getMainLooper()) block() else handler.post(block)
        }

        override fun onViewAttachedToWindow(view: View) = Unit
        /**
         * Losing the window mid-export is treated as a cancellation.
         */
        override fun onViewDetachedFromWindow(view: View) =
            finish("export_cancelled", "WebView detached")
    }
}
