/*
 * Abstract Room database that gives access to the message and conversation DAOs.
 */
package com.melririx.message.data

import com.melririx.message.dao.ConversationDao
import com.melririx.message.dao.MessageDao
import androidx.room.RoomDatabase

abstract class MessagesDatabase : RoomDatabase() {
    abstract fun getMessageDao(): MessageDao
    abstract fun getConversationDao(): ConversationDao
}
