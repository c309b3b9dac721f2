/*
 * Wraps one message id as a Parcelable so it can be carried in intents or bundles. Reading and
 * writing both use a single long.
 */
package com.melririx.message.data

import android.os.Parcel
import android.os.Parcelable

data class MessageDeliveryEvent(val messageId: Long): Parcelable {
    /**
     * This reads back the long that writeToParcel wrote, so the two must stay in the same order.
     */
    constructor(parcel: Parcel) : this(
            parcel.readLong()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(messageId)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Android looks for a Parcelable's static CREATOR when it rebuilds the object from a parcel.
     */
    companion object CREATOR : Parcelable.Creator<MessageDeliveryEvent> {
        override fun createFromParcel(parcel: Parcel): MessageDeliveryEvent {
            return MessageDeliveryEvent(parcel)
        }

        override fun newArray(size: Int): Array<MessageDeliveryEvent?> {
            return arrayOfNulls(size)
        }
    }
}
