/*
 * A Parcelable holding one message id. SentReceiver reads it from an intent extra and posts it on
 * MessageEventBus.
 */
package com.melririx.message.data

import android.os.Parcel
import android.os.Parcelable

data class MessageSentEvent(val messageId: Long): Parcelable {
    /**
     * This must read exactly the one long that writeToParcel writes.
     */
    constructor(parcel: Parcel) : this(parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(messageId)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MessageSentEvent> {
        override fun createFromParcel(parcel: Parcel): MessageSentEvent {
            return MessageSentEvent(parcel)
        }

        override fun newArray(size: Int): Array<MessageSentEvent?> {
            return arrayOfNulls(size)
        }
    }
}
