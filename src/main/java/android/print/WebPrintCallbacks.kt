package android.print

/**
 * The print adapter's result callbacks, open to extend: their constructors are hidden from apps,
 * and only code in android.print reaches them.
 */
object WebPrintCallbacks {
    open class Layout : PrintDocumentAdapter.LayoutResultCallback()

    open class Write : PrintDocumentAdapter.WriteResultCallback()
}
