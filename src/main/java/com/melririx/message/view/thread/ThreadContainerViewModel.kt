/*
 * Holds state shared by a conversation's screens: the thread id set from outside, and the one
 * picture waiting to be sent.
 */
package com.melririx.message.view.thread

import com.melririx.message.model.MediaItem
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

/** Shared by a conversation's screens. */
class ThreadContainerViewModel : BaseViewModel<BaseView>() {

    /** The thread a notification asked for, when its screen has no thread_id argument. */
    var threadId = 0L
        /**
         * Only setThreadId changes it, widening the Int it is given to Long.
         */
        private set

    fun setThreadId(id: Int) {
        threadId = id.toLong()
    }

    /** A picture picked to go with the next message. */
    var pendingMedia: MediaItem? = null

    fun attachMedia(item: MediaItem) {
        pendingMedia = item
    }

    /**
     * A camera capture is stored the same way as a picked picture and replaces any earlier one.
     */
    fun attachCapturedMedia(item: MediaItem) = attachMedia(item)

    /** The thread's settings are shown once the app holds its permissions. */
    fun isInfoShown() = isReady
}
