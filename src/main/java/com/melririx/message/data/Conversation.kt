/*
 * Keeps every column as a mutable property with a default, so both stored rows and new
 * conversations are built by parameter name.
 */
package com.melririx.message.data

/**
 * A conversation as the app stores it (table Conversation); its [id] is the message store's thread id,
 * [title] the contact's name (column name) and [body] the last message (column lastMessage). The lists
 * show it as [ThreadItem] and [com.melririx.message.model.BlockedThread], and it is posted as
 * [com.melririx.message.model.ThreadEvent] when a message reaches it.
 */
class Conversation(
    var id: Long = 0,
    var title: String = "",
    var targetMsisdn: String = "",
    var body: String = "",
    var lastMessageDate: Long = 0,
    var unreadCount: Int = 0,
    var blocked: Boolean = false,
    var recipients: String = "",
    var selected: Boolean = false
) {
    /**
     * threadId and address read id and targetMsisdn directly, so both names always agree.
     */
    val threadId get() = id
    val address get() = targetMsisdn
}

/**
 * The same class under another name, so no conversion happens between the two.
 */
typealias ThreadItem = Conversation
