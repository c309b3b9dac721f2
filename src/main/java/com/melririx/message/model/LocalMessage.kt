package com.melririx.message.model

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
)
