/*
 * Lets web pages in a WebView pick files through the system chooser and passes the chosen content
 * URIs back to the page. onShowFileChooser stores the page's callback and launches a chooser for
 * any openable content with request code 1. The hosting activity must forward its onActivityResult
 * here so the stored callback can be answered. The callback is held between those two calls and is
 * dropped once it receives a result.
 */
package app.webview

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class FileChooserChromeClient(private var context: AppCompatActivity) : WebChromeClient() {

    private val tag: String = FileChooserChromeClient::class.java.simpleName
    /**
     * Pending callback from the page; it stays set until onActivityResult delivers a value to it.
     */
    private var uploadCallback: ValueCallback<Array<Uri>>? = null
    private var fallbackUrl: String? = null

    private fun createContentIntent(): Intent {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        intent.type = "*/*"
        // Any MIME type is accepted and several items may be selected; multiple selections arrive
        // through clipData.
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        return intent
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        val results: Array<Uri>?

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // A successful result that arrives with no pending callback is ignored.
            if (uploadCallback == null) {
                return
            }
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                // Multi-select results in clipData take precedence. Three selected items give an
                // array of three URIs, while a single pick in the data string gives a one-element
                // array.
                results = if (clipData != null) {
                    Array(clipData.itemCount) { i ->
                        val item = clipData.getItemAt(i)
                        item.uri
                    }
                } else if (dataString != null) {
                    Array(1) {
                        Uri.parse(dataString)
                    }
                } else {
                    // With neither source present, the result is built from fallbackUrl, or stays
                    // null if fallbackUrl is null.
                    fallbackUrl?.let { url -> Array(1) { Uri.parse(url) } }
                }
            } else {
                results = fallbackUrl?.let { url -> Array(1) { Uri.parse(url) } }
            }
        } else {
            // A cancelled chooser is answered with null here, and the final block below is skipped
            // for it because results is null and the code is RESULT_CANCELED.
            if (resultCode == Activity.RESULT_CANCELED) {
                uploadCallback?.onReceiveValue(null)
            }
            results = null
        }
        // Every other outcome, including a non-matching request code or a different result code,
        // delivers results (possibly null) and clears the callback, so it is answered once.
        if (results != null || resultCode != Activity.RESULT_CANCELED) {
            uploadCallback?.onReceiveValue(results)
            uploadCallback = null
        }


    }

    override fun onShowFileChooser(
        webView: WebView,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        uploadCallback = filePathCallback
        val intent = Intent(Intent.ACTION_CHOOSER)
        intent.putExtra(Intent.EXTRA_INTENT, createContentIntent())
        intent.putExtra(Intent.EXTRA_TITLE, "Image Chooser")
        // Request code 1 must match the check in onActivityResult. Returning true tells WebView
        // the request is handled and the callback will be invoked.
        context.startActivityForResult(intent, 1)
        return true
    }
}
