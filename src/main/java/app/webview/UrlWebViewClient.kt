/*
 * Keeps WebView navigation on the app's own pages and hands every other link to the system.
 * shouldOverrideUrlLoading sends a URL out when it starts with a listed external scheme, contains
 * the text whatsapp, or is rejected by the listener's isAppUrl. Otherwise it loads the URL in the
 * same WebView. Page start and finish events are forwarded to the listener, and load errors show a
 * short toast.
 */
package app.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

class UrlWebViewClient(
    private var context: Context,
    private var listener: PageListener
) : WebViewClient() {

    private val tag: String = UrlWebViewClient::class.java.simpleName

    /**
     * Implemented by the host; isAppUrl decides which URLs stay inside the WebView.
     */
    interface PageListener {
        fun onPageLoadStarted()
        fun onPageLoadFinished()
        fun isAppUrl(url: String?): Boolean
    }

    private fun isExternalScheme(url: String): Boolean {
        val deepLinkPrefixes = arrayOf(
            "whatsapp:",
            "mailto:",
            "tel:",
            "sms:",
            "smsto:",
            "mms:",
            "mmsto:",
            "market:",
            "vnd:youtube",
            "market:",
            "upi:",
            "paytmmp:",
            "fb:", "fbinternal:", "fb-messenger:", "fb-messenger-secure:", "fb-work:",
            "tg:",
            "youtube:",
            "twitter:", "dialtone:", "voicemail:", "geo:",
            "content:",
            "file:"
        )
        val preLoadedPrefixes = arrayOf("whatsapp")
        // Prefix matching is case-sensitive: tel:123 matches here, while TEL:123 does not.
        if (deepLinkPrefixes.any { prefix -> url.startsWith(prefix) }) {
            return true
        }
        // This is a substring check anywhere in the URL, so an https link whose path or query
        // contains whatsapp is also treated as external.
        if (url.contains(preLoadedPrefixes[0])) {
            return true
        }
        return false
    }

    override fun onPageFinished(view: WebView, url: String) {
        // Exceptions thrown by the listener on page finish are caught and printed, so they do not
        // escape this WebView callback.
        try {
            listener.onPageLoadFinished()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        listener.onPageLoadStarted()
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        // Shown for every reported error, whatever the failing URL or error code.
        Toast.makeText(
            context,
            "Failed loading app!",
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        Log.d(tag, "loading $url")
        // Only the app's own pages load here, where its script bridge is reachable.
        if (isExternalScheme(url) || !listener.isAppUrl(url)) {
            try {
                // ACTION_VIEW lets the system pick a handler app; if none exists, the exception is
                // swallowed and nothing opens.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                view.context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // no installed app can open the link
            }
            return true
        }
        // Loading explicitly and returning true keeps app URLs in this WebView instead of leaving
        // them to WebView's default handling.
        view.loadUrl(url)
        return true
    }

}
