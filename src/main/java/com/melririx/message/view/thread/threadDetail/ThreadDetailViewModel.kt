/*
 * Runs the conversation screen. On attach it loads the thread and its messages through
 * DBHelper.run and hands the view a ThreadAdapter; reload repeats that same path. Sends go through
 * SendQueue, keyed by the thread's owner key, so messages of one thread go out in order after an
 * optional delay, and each send ends in a reload. currentThread is set only when a load finishes,
 * and sendMessage and onProximityNear read it.
 */
package com.melririx.message.view.thread.threadDetail

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.core.os.bundleOf
import com.melririx.message.data.ThreadMessageEvent
import com.melririx.message.model.MessageAction
import com.melririx.message.model.ThreadModel
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.MessageSender
import com.melririx.message.utils.NameImages
import com.melririx.message.utils.SettingsManager
import com.melririx.message.utils.ownerKey
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

interface ThreadDetailView : BaseView {
    fun setupMessageList(adapter: ThreadAdapter)
    fun scrollToTop()
    fun startSendProgress(length: Int)
    fun resetSendProgress()
    fun getMediaBitmaps(): Array<Bitmap>?
    fun takeInputText(): String
    fun bindThread(thread: ThreadModel, nameImage: NameImages.Entry)
    fun isInputEmpty(): Boolean
    fun setCallButtonVisible(visible: Boolean)
    fun callNumber(msisdn: String)
    fun getBubbleTint(): Int
    fun showFullMedia(uri: Uri)
    fun openThreadInfo(thread: ThreadModel)
}

class ThreadDetailViewModel(
    val messageSender: MessageSender,
    val settingsManager: SettingsManager,
    val prefStore: CacheManager,
    private val dbHelper: DBHelper
) : BaseViewModel<ThreadDetailView>() {

    var currentThread = ThreadModel()
    val sendQueue = SendQueue()
    private var pendingSend: Job? = null

    /** Shows the thread of the thread_id argument with its messages and marks it read. */
    override fun onViewAttached(arguments: Bundle?) {
        // A missing bundle or key gives 0.
        val threadId = arguments?.getLong("thread_id") ?: 0
        dbHelper.run(this, {
            // The thread is marked read before its messages are read back.
            dbHelper.getMessageDao().markRead(threadId)
            // MMS messages start their download as they are loaded.
            val messages = dbHelper.getMessageDao().getThread(threadId).onEach { if (it.type == "mms") it.download(context, messageSender) }
            (dbHelper.getDatabase().getConversationDao().get(threadId) ?: ThreadModel(id = threadId)) to messages
        }) { (thread, messages) ->
            currentThread = thread
            view?.let {
                it.bindThread(thread, NameImages.of(dbHelper, thread.address))
                it.setCallButtonVisible(settingsManager.isCallButtonEnabled(thread.id))
                it.setupMessageList(ThreadAdapter(context, thread, messages.toMutableList<Any>(), messageSender, it))
            }
            // The first message in the list is posted on MessageEventBus; an empty thread posts
            // nothing.
            messages.firstOrNull()?.let { MessageEventBus.post(ThreadMessageEvent(it)) }
        }
    }

    /** Shows the thread again as it is stored. */
    fun reload(threadId: Long = currentThread.id) = onViewAttached(bundleOf("thread_id" to threadId))

    /** Sends the input and pending picture, after the send delay when one is set; the list then shows it. */
    fun sendMessage() {
        val view = view ?: return
        // Nothing is taken or sent while the input is empty.
        if (view.isInputEmpty()) return
        val text = view.takeInputText()
        val media = view.getMediaBitmaps()
        // sendMode is the delay in seconds, and 0 sends at once. Example: 3 starts the progress
        // with 3 and waits 3000 ms.
        val delaySeconds = settingsManager.sendMode
        if (delaySeconds > 0) view.startSendProgress(delaySeconds)
        // A second send for the same thread waits for the first to finish. The latest job is kept
        // so clearPendingSend can cancel it.
        pendingSend = sendQueue.enqueue(currentThread.ownerKey(), this) {
            delay(delaySeconds * 1000L)
            // this.view is read after the wait, so a view detached in the meantime is not touched.
            this.view?.resetSendProgress()
            // The text and media were taken before the wait; when the send completes, the thread
            // whose id it reports is reloaded.
            messageSender.sendMessage(currentThread, this, context, media, currentThread.address, text) { reload(it) }
        }
    }

    fun clearPendingSend() {
        // Cancels only the job from the latest sendMessage; if that job is still waiting, its
        // message is not sent.
        pendingSend?.cancel()
        pendingSend = null
    }

    /** Calls the thread's number when the phone is held to the ear while the call button shows. */
    fun onProximityNear(callButton: View) {
        // The number is called only while the call button is visible, which onViewAttached sets
        // from the thread's call-button setting.
        if (callButton.visibility == View.VISIBLE) view?.callNumber(currentThread.address)
    }
}

/** Runs each thread's work in order, one job at a time. */
class SendQueue {
    private val jobs = mutableMapOf<String, Job>()

    fun enqueue(key: String, vm: BaseViewModel<*>, work: suspend () -> Unit): Job {
        // The job last queued under this key, if any, is the one the new job waits on.
        val previous = jobs[key]
        return vm.launchInScope {
            // join returns once the previous job ends, whether it finished or was cancelled, so
            // the order holds even after clearPendingSend.
            previous?.join()
            work()
        }.also { jobs[key] = it }
    }

    /** After a sent or delivered report the thread shows its messages as stored. */
    fun enqueue(key: String, vm: ThreadDetailViewModel, action: MessageAction) = enqueue(key, vm) { vm.reload() }
}

/** Keeps the newest message in sight. */
class ScrollHelper(private val view: ThreadDetailView) {
    fun onNewItem() = view.scrollToTop()
}
