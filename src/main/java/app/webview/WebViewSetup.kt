package app.webview

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import com.garlatro.android.ui.main.MainActivity

class WebViewSetup(
    private val actMain_webView: WebView,
    private val cswebclient: UrlWebViewClient,
    private val csChromeClient: FileChooserChromeClient
) {
    init {
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(actMain_webView, true)
        val settings: WebSettings = actMain_webView.settings
        settings.userAgentString = settings.userAgentString + " PortalAndroid/3.7.0 com.example.portal"
        settings.domStorageEnabled = true
        settings.javaScriptEnabled = true
        settings.loadWithOverviewMode = true
        settings.allowFileAccess = false
        actMain_webView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        actMain_webView.setScrollbarFadingEnabled(false)
        actMain_webView.settings.setPluginState(WebSettings.PluginState.ON)

        actMain_webView.webViewClient = cswebclient
        actMain_webView.webChromeClient = csChromeClient

        actMain_webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        actMain_webView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
    }

    fun addBridge(fsWindow: MainActivity.JsInterface, interfaceName: String) {
        actMain_webView.addJavascriptInterface(fsWindow, interfaceName)
    }

}
