package com.melririx.message.data

import com.melririx.message.model.LocalMessage

/** Posted when a thread's messages have been read, with its last message. */
class ThreadMessageEvent(val message: LocalMessage)
