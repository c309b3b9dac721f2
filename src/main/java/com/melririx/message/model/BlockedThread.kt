package com.melririx.message.model

import com.melririx.message.data.Conversation

/** A blocked conversation as the blocked list shows it. */
typealias BlockedThread = Conversation

/** A conversation that a new message reached, as posted on the bus. */
typealias ThreadEvent = Conversation

/** The conversation a screen shows. */
typealias ThreadModel = Conversation
