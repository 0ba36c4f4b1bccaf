/*
 * Stand-in for the webview_flutter plugin (not served here): the WebViews that Dart created, kept
 * under their ids for each engine. registerWebView is what the plugin does when Dart creates one.
 */
package io.flutter.plugins.webviewflutter

import android.webkit.WebView
import io.flutter.embedding.engine.FlutterEngine
import java.util.WeakHashMap

object WebViewFlutterAndroidExternalApi {
    private val webViews = WeakHashMap<FlutterEngine, MutableMap<Long, WebView>>()

    fun getWebView(engine: FlutterEngine, identifier: Long): WebView? = webViews[engine]?.get(identifier)

    fun registerWebView(engine: FlutterEngine, identifier: Long, webView: WebView) {
        webViews.getOrPut(engine) { HashMap() }[identifier] = webView
    }
}
