/*
 * Inflates the main layout and exposes its web view and loader as typed fields, so the activity
 * calls inflate and then shows root.
 */
package databinding

import android.view.LayoutInflater
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import com.garlatro.android.R

/**
 * The view binding of res/layout/activity_main.xml, as Gradle's view binding would generate it.
 */
class ActivityMainBinding private constructor(
    val root: View,
    val actMainWebView: WebView,
    val actMainLoader: ProgressBar
) {
    companion object {
        fun inflate(inflater: LayoutInflater): ActivityMainBinding {
            // With no parent and attachToRoot false, the root is returned unattached, and the
            // caller must set it as the content view.
            val root = inflater.inflate(R.layout.activity_main, null, false)
            // requireViewById throws if an ID is missing from the layout, so a mismatch fails when
            // inflating rather than later.
            return ActivityMainBinding(
                root,
                root.requireViewById(R.id.actMain_webView),
                root.requireViewById(R.id.actMain_loader)
            )
        }
    }
}
