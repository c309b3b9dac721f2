package com.melririx.message.data

import com.melririx.message.dao.ConversationDao
import com.melririx.message.dao.MessageDao
import androidx.room.RoomDatabase

abstract class MessagesDatabase : RoomDatabase() {
    /**
     * getSmsDao returns a MessageDao and getMessageDao returns a ConversationDao.
     */
    abstract fun getSmsDao(): MessageDao
    abstract fun getMessageDao(): ConversationDao
}
