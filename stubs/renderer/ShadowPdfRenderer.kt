/*
 * Stand-in for PdfRenderer's native part, which Robolectric lacks: this Robolectric shadow (named
 * in robolectric.properties) reads the file behind the descriptor and counts its page objects.
 */
package renderer

import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import java.io.FileInputStream
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    private var pages = 0

    @Implementation
    fun __constructor__(input: ParcelFileDescriptor) {
        // The stream is left open: the descriptor belongs to the caller, who closes it.
        val text = String(FileInputStream(input.fileDescriptor).readBytes(), Charsets.ISO_8859_1)
        if (!text.startsWith("%PDF-")) throw IOException("file not in PDF format or corrupted")
        pages = Regex("/Type\\s*/Page(?!s)").findAll(text).count()
    }

    @Implementation
    fun getPageCount(): Int = pages

    @Implementation
    fun close() {
    }
}
