/*
 * Catches incoming SMS broadcasts, stops them from reaching lower-priority receivers, and passes
 * the extras to MessagingHelper. The action it accepts depends on the platform version.
 */
package com.melririx.message

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.melririx.message.utils.MessagingHelper
import com.melririx.message.utils.PreferenceHelper
import org.koin.core.KoinComponent
import org.koin.core.inject

class SmsReceiver : BroadcastReceiver(), KoinComponent {

    private val messagingHelper by inject<MessagingHelper>()

    override fun onReceive(context: Context, intent: Intent) {
        // This runs before the action is checked, so every broadcast this receiver gets is
        // aborted, even one that is not then handled.
        abortBroadcast()
        PreferenceHelper.log(this, "MESSAGEEVENT: onReceive()")

        // The check is strictly above KitKat. For example, API 19 itself expects SMS_RECEIVED,
        // while API 21 expects SMS_DELIVER.
        val SMS_RECEIVED: String = if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            SMS_DELIVER_ACTION
        } else {
            SMS_RECEIVED_ACTION
        }
        // Any other action is only logged and then ignored.
        if (intent.action == SMS_RECEIVED) {
            messagingHelper.handleSmsReceived(context, intent.extras)
        }
    }

    companion object {
        const val SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED"
        const val SMS_DELIVER_ACTION = "android.provider.Telephony.SMS_DELIVER"
    }
}
