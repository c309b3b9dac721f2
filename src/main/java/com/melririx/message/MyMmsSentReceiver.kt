/*
 * Links a sent MMS to the app's own record. After the base handling, it reads the sent MMS from
 * the intent's "content_uri" extra and loads the local message whose id is cached under
 * "lastMMSID". It stores the provider id in that message's mmsId, saves the message, and posts a
 * sent event. The other two overrides only add logging around the base call.
 */
package com.melririx.message

import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.klinker.android.send_message.MmsSentReceiver
import com.melririx.message.data.MessageSentEvent
import com.melririx.message.model.LocalMessage
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.PreferenceHelper
import org.koin.core.KoinComponent
import org.koin.core.inject

class MyMmsSentReceiver : MmsSentReceiver(), KoinComponent {

    override fun updateInInternalDatabase(context: Context?, intent: Intent?, result: Int) {
        super.updateInInternalDatabase(context, intent, result);
        PreferenceHelper.log(this, "MESSAGEEVENT: updateInInternalDatabase()")
    }

    override fun peekService(myContext: Context?, service: Intent?): IBinder {
        PreferenceHelper.log(this, "MESSAGEEVENT: peekService()")
        return super.peekService(myContext, service)
    }

    override fun onMessageStatusUpdated(context: Context?, intent: Intent?, messageId: Int) {

        // The base class handles the status first, so its work is done before the app record is
        // touched.
        super.onMessageStatusUpdated(context, intent, messageId)

        PreferenceHelper.log(this, "MESSAGEEVENT: onMessageStatusUpdated()")

        // Without a content_uri extra, which includes a null intent, nothing is linked.
        val contentUriStr: String? = intent?.getStringExtra("content_uri");

        if (contentUriStr != null) {
            try {
                val dbHelper: DBHelper by inject()
                val cacheManager: CacheManager by inject()

                val message: LocalMessage = dbHelper.readSentMms(context!!, contentUriStr)
                // If no id is cached this falls back to 0, and getMessage is then asked for id 0.
                val id: Long = cacheManager.get("lastMMSID", 0L)
                dbHelper.getMessage(id, null) { localMessage ->
                    localMessage.mmsId = message.id
                    // Once linked, the message is reported sent like an SMS.
                    dbHelper.updateMessage(localMessage, null) { MessageEventBus.post(MessageSentEvent(localMessage.id)) }
                }

            } catch (e: Exception) {
                // The exception is logged with its message, or with an empty string when it has
                // none.
                PreferenceHelper.log(this, e.message ?: "")
            }
        }

    }
}
