/*
 * Small models: a contact shown as a recipient chip, a picture path to send, a bus event carrying
 * a message, and the two outcomes of sending.
 */
package com.melririx.message.model

import android.net.Uri
import com.melririx.message.widget.materialchips.model.ChipItem

/** A phone book entry as a recipient chip; [normalizedNumber] identifies it. */
class Contact(val name: String, val normalizedNumber: String, val phoneNumber: String, val avatarUri: Uri?) : ChipItem {
    /**
     * Two contacts with the same normalized number share one chip id.
     */
    override val id get() = normalizedNumber
    override val label get() = name
    override val info get() = phoneNumber
}

/** A picture on the phone, or taken with the camera, to send. */
class MediaItem(val path: String)

/** Posted after an incoming message has been added to the open conversation. */
class MediaProcessEvent(val message: LocalMessage)

/** What happened to a conversation's sent messages. */
enum class MessageAction { SENT, DELIVERED }
