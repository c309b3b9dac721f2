/*
 * Holds one stored message plus an MMS picture that the DAO never writes, fetched only on demand.
 */
package com.melririx.message.model

import android.content.Context
import android.net.Uri
import com.melririx.message.utils.MessageSender

/**
 * A message as the app stores it (table Message). [address] is the other party, [mmsId] the message
 * store's id of an MMS, [boxId] 1 for received and 2 for sent messages.
 */
class LocalMessage(
    var id: Long = 0,
    var threadId: Long = 0,
    var address: String = "",
    var text: String = "",
    var date: Long = System.currentTimeMillis(),
    var read: Boolean = false,
    var status: Int = 0,
    var type: String = "sms",
    var mmsId: Long = 0,
    var boxId: Int = 1,
    var delivered: Boolean = false
) {
    /** An MMS's picture, once read from the message store. */
    var media: Uri? = null

    /**
     * True only for an MMS whose picture has not been fetched, so an SMS is never pending.
     */
    fun isPendingDownload() = type == "mms" && media == null

    /**
     * Runs on the calling thread, and if mediaOf returns null the message stays pending.
     */
    fun download(context: Context, sender: MessageSender) {
        media = sender.mediaOf(context, mmsId)
    }
}
