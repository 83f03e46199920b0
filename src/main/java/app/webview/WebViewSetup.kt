/*
 * Configures a WebView once, at construction. Cookies are accepted, including third-party ones,
 * and a marker is appended to the user agent. JavaScript and DOM storage are turned on, file
 * access and mixed content are turned off, and the two given clients are attached. addBridge then
 * exposes a script interface object to pages under a chosen name.
 */
package app.webview

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.garlatro.android.ui.main.MainActivity

class WebViewSetup(
    private val webView: WebView,
    private val webViewClient: UrlWebViewClient,
    private val chromeClient: FileChooserChromeClient
) {
    init {
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        val settings: WebSettings = webView.settings
        // Appending keeps the default user agent text in front of the added marker.
        settings.userAgentString = settings.userAgentString + " PortalAndroid/3.7.0 com.example.portal"
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.allowFileAccess = false
        webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        webView.setScrollbarFadingEnabled(false)
        webView.settings.setPluginState(WebSettings.PluginState.ON)

        // From here on, navigation decisions and file-chooser requests go through these clients.
        webView.webViewClient = webViewClient
        webView.webChromeClient = chromeClient

        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    fun addBridge(jsInterface: MainActivity.JsInterface, interfaceName: String) {
        // Every page this WebView loads can call the object's exposed methods under interfaceName;
        // UrlWebViewClient's checks decide which pages load here.
        webView.addJavascriptInterface(jsInterface, interfaceName)
    }

}
