/*
 * Stand-in for Chromium, the renderer behind WebView, which is not rebuilt here: this WebView keeps
 * the page last loaded, and its print adapter lays out the page's text, word-wrapped in Helvetica,
 * on pages of the requested media size and writes them as a plain PDF. Like Chromium's, the
 * adapter answers layout on the main thread and writes on a thread of its own.
 */
package renderer

import android.content.Context
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream

class TextWebView(context: Context) : WebView(context) {
    private var page = ""

    /**
     * Only loadData records the page here, so a page loaded through loadUrl or loadDataWithBaseURL
     * leaves the printed text as it was. Chromium prints whatever page is shown.
     */
    override fun loadData(data: String, mimeType: String?, encoding: String?) {
        page = data
        super.loadData(data, mimeType, encoding)
    }

    /**
     * Tags are replaced by spaces and nothing else is done, so script and style contents and
     * entities such as &amp; print as written, unlike a rendered page.
     */
    override fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter =
        TextPrintAdapter(documentName, page.replace(Regex("<[^>]*>"), " "))
}

private const val FONT = 12
private const val LEADING = 14
private const val CHAR_WIDTH = 6
private const val MARGIN = 36

private class TextPrintAdapter(private val name: String, private val text: String) : PrintDocumentAdapter() {
    private val handler = Handler(Looper.getMainLooper())
    private var pages = listOf<List<String>>()
    private var width = 0
    private var height = 0

    override fun onLayout(
        oldAttributes: PrintAttributes?,
        newAttributes: PrintAttributes,
        cancellationSignal: CancellationSignal?,
        callback: LayoutResultCallback,
        extras: Bundle?
    ) {
        handler.post {
            val media = newAttributes.mediaSize
            when {
                cancellationSignal?.isCanceled == true -> callback.onLayoutCancelled()
                media == null -> callback.onLayoutFailed("No media size")
                else -> {
                    width = media.widthMils * 72 / 1000
                    height = media.heightMils * 72 / 1000
                    val rows = ((height - 2 * MARGIN) / LEADING).coerceAtLeast(1)
                    pages = wrap(((width - 2 * MARGIN) / CHAR_WIDTH).coerceAtLeast(1)).chunked(rows)
                        .ifEmpty { listOf(emptyList()) }
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder(name)
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .setPageCount(pages.size)
                            .build(),
                        true
                    )
                }
            }
        }
    }

    override fun onWrite(
        pageRanges: Array<out PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal?,
        callback: WriteResultCallback
    ) {
        Thread {
            val written = runCatching { FileOutputStream(destination.fileDescriptor).write(pdf()) }
            handler.post {
                when {
                    cancellationSignal?.isCanceled == true -> callback.onWriteCancelled()
                    written.isFailure -> callback.onWriteFailed(written.exceptionOrNull()?.message)
                    else -> callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                }
            }
        }.start()
    }

    private fun wrap(columns: Int): List<String> {
        val lines = mutableListOf<String>()
        var line = ""
        for (word in text.split(Regex("\\s+")).filter { it.isNotEmpty() }.flatMap { it.chunked(columns) }) {
            if (line.isNotEmpty() && line.length + 1 + word.length > columns) {
                lines += line
                line = word
            } else {
                line = if (line.isEmpty()) word else "$line $word"
            }
        }
        if (line.isNotEmpty()) lines += line
        return lines
    }

    /** Objects 1 to 3 are the catalog, the page tree and the font; each page adds its content and itself. */
    private fun pdf(): ByteArray {
        val objects = mutableListOf("<< /Type /Catalog /Pages 2 0 R >>", "", "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
        // Characters outside printable ASCII print as '?' here, and lines wrap at a fixed six
        // points per character, while Chromium sets the page's own fonts and glyphs.
        val kids = pages.map { lines ->
            val content = lines.joinToString("", "BT /F1 $FONT Tf $LEADING TL $MARGIN ${height - MARGIN} Td", " ET") {
                " (" + it.map { c -> if (c.code in 32..126) c else '?' }.joinToString("")
                    .replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") '"
            }
            objects += "<< /Length ${content.length} >>\nstream\n$content\nendstream"
            objects += "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] " +
                "/Resources << /Font << /F1 3 0 R >> >> /Contents ${objects.size} 0 R >>"
            "${objects.size} 0 R"
        }
        objects[1] = "<< /Type /Pages /Kids [${kids.joinToString(" ")}] /Count ${kids.size} >>"
        val out = ByteArrayOutputStream()
        out.write("%PDF-1.4\n".toByteArray())
        val offsets = objects.mapIndexed { i, body ->
            out.size().also { out.write("${i + 1} 0 obj\n$body\nendobj\n".toByteArray()) }
        }
        val xref = out.size()
        out.write(offsets.joinToString("", "xref\n0 ${objects.size + 1}\n0000000000 65535 f \n") {
            "%010d 00000 n \n".format(it)
        }.toByteArray())
        out.write("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n".toByteArray())
        return out.toByteArray()
    }
}
