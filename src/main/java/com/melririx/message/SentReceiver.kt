/*
 * Extends the send library's sent receiver so that each status update with a sent-event extra is
 * posted to MessageEventBus for listeners inside the app.
 */
package com.melririx.message

import android.content.Context
import android.content.Intent
import com.melririx.message.data.MessageSentEvent
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.PreferenceHelper

class SentReceiver : com.klinker.android.send_message.SentReceiver() {
    override fun onMessageStatusUpdated(context: Context, intent: Intent, status: Int) {
        PreferenceHelper.log(this, "MESSAGEEVENT: onMessageStatusUpdated()")
        val messageUri: String? = intent.getStringExtra("message_uri")
        // Without this extra the value is null, and nothing is posted.
        val sentEvent: MessageSentEvent? = intent.getParcelableExtra("com.klinker.android.send_message.SENT_SMS_BUNDLE")

        sentEvent?.let { MessageEventBus.post(it) }
    }

    override fun updateInInternalDatabase(internalContext: Context?, intent: Intent?, result: Int) {
        // The base class does its own database handling first, and only then is the call logged.
        super.updateInInternalDatabase(internalContext, intent, result)
        PreferenceHelper.log(this, "MESSAGEEVENT: updateInInternalDatabase()")
    }
}
