package com.prideza.gprinter.webprint

import java.io.File

/** The checked arguments of one exportPdf call; the page size is in mils, thousandths of an inch. */
class WebPrintRequest(
    val webViewId: Long,
    val title: String,
    val widthMils: Int,
    val heightMils: Int,
    val output: File
) {
    companion object {
        /** Throws IllegalArgumentException, with the argument's name, on a missing or wrong argument. */
        fun parse(arguments: Any?, cacheDir: File): WebPrintRequest {
            val map = arguments as? Map<*, *> ?: throw IllegalArgumentException("Arguments must be a map")
            fun number(key: String) = map[key] as? Number ?: throw IllegalArgumentException("Missing or invalid $key")
            fun text(key: String) = map[key] as? String ?: throw IllegalArgumentException("Missing or invalid $key")
            val widthMils = number("widthMils").toInt()
            val heightMils = number("heightMils").toInt()
            require(widthMils > 0 && heightMils > 0) { "widthMils and heightMils must be positive" }
            val output = File(text("outputPath"))
            // The file is written and, on failure, deleted: only the app's cache directory is given.
            require(output.canonicalPath.startsWith(cacheDir.canonicalPath + File.separator)) {
                "outputPath must lie in the cache directory"
            }
            return WebPrintRequest(number("webViewId").toLong(), text("title"), widthMils, heightMils, output)
        }
    }
}
