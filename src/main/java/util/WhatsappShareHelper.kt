/*
 * Builds a send intent for WhatsApp alone and starts it. If no installed app can take it, the
 * listener is told instead.
 */
package util

import android.app.Activity
import android.content.Intent
import android.net.Uri

/** Shares a text, and an image when given, with WhatsApp. */
object WhatsappShareHelper {

    interface Listener {
        fun onWhatsappNotFound()
    }

    fun share(activity: Activity, message: String, imageUri: Uri?, listener: Listener) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            // Pinning the package makes resolveActivity return null when WhatsApp is missing.
            setPackage("com.whatsapp")
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
            if (imageUri != null) {
                // With an image, the type becomes image/jpeg whatever the image's format, and the
                // text stays as the caption.
                type = "image/jpeg"
                putExtra(Intent.EXTRA_STREAM, imageUri)
                // Lets WhatsApp read the content URI the caller passes in.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
        }
        // Checking first avoids the exception that starting an unresolvable intent would throw.
        if (intent.resolveActivity(activity.packageManager) == null) listener.onWhatsappNotFound()
        else activity.startActivity(intent)
    }
}
