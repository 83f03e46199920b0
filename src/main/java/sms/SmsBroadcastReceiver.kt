/*
 * Handles SMS retriever broadcasts by mapping their status to one of three callbacks, which the
 * owner supplies when registering the receiver.
 */
package sms

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

/** Receives what the SMS retriever hands over: the SMS text, a timeout or an error. */
class SmsBroadcastReceiver(
    private val onOtpReceived: (String) -> Unit,
    private val onTimeout: () -> Unit,
    private val onError: () -> Unit,
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Broadcasts with any other action are ignored.
        if (intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return
        // A missing or non-Status extra leaves the code null, which falls to onError.
        val status = intent.extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
        when (status?.statusCode) {
            CommonStatusCodes.SUCCESS ->
                onOtpReceived(intent.extras?.getString(SmsRetriever.EXTRA_SMS_MESSAGE).orEmpty())
            CommonStatusCodes.TIMEOUT -> onTimeout()
            else -> onError()
        }
    }
}
