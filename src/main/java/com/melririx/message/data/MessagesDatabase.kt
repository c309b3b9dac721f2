package com.melririx.message.data

import com.melririx.message.dao.ConversationDao
import com.melririx.message.dao.MessageDao
import h.x.h_2

abstract class MessagesDatabase : h_2() {
    /**
     * getSmsDao returns a MessageDao and getMessageDao returns a ConversationDao.
     */
    abstract fun getSmsDao(): MessageDao
    abstract fun getMessageDao(): ConversationDao
}
