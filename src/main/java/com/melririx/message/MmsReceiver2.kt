/*
 * Handles a downloaded incoming MMS. It reads the message from the retrieve URI, stores it, posts
 * it on the event bus and shows a notification for the processed result. Each step runs in the
 * previous one's callback, so the posted message already has its database id.
 */
package com.melririx.message

import android.content.Context
import android.net.Uri
import com.klinker.android.send_message.MmsReceivedReceiver
import com.melririx.message.model.LocalMessage
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.MessagingHelper
import com.melririx.message.utils.PreferenceHelper
import org.koin.core.KoinComponent
import org.koin.core.inject

class MmsReceiver2 : MmsReceivedReceiver(), KoinComponent {

    /**
     * Stores the received MMS in the database and publishes it
     */
    override fun onMessageReceived(context: Context?, retrieveUri: Uri?) {

        PreferenceHelper.log(this, "MESSAGEEVENT: onMessageReceived()")

        val uri = retrieveUri.toString()

        try {
            // These lazy delegates resolve inside the try, so a Koin failure is logged like any
            // other error.
            val dbHelper: DBHelper by inject()
            val messagingHelper: MessagingHelper by inject()

            val message: LocalMessage = dbHelper.readReceivedMms(context!!, uri)
            // The provider id is copied to mmsId before the insert callback replaces id with the
            // database id.
            message.mmsId = message.id
            dbHelper.insertMessage(message, null) { id ->
                message.id = id
                MessageEventBus.post(message)
                dbHelper.processReceivedMessage(message.id, null) { result ->
                    messagingHelper.showNotification(context, result)
                }
            }

        } catch (e: Exception) {
            PreferenceHelper.log(this, e.message ?: "")
        }

    }

    override fun onError(context: Context?, message: String?) {
        PreferenceHelper.log(this, "MESSAGEEVENT: onError()")
    }
}
