/*
 * Declares the Koin graph the app starts with. It has single instances for the preference cache,
 * the settings, the Room database named messages and the helpers built on it, plus one view model
 * factory per screen. Each get() is resolved by the parameter's type when the instance is first
 * made, so the order of declarations does not matter. For example, DBHelper's get() receives the
 * MessagesDatabase single.
 */
package com.melririx.message

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.room.Room
import com.melririx.message.data.MessagesDatabase
import com.melririx.message.utils.AppLifecycleObserver
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.MessagingHelper
import com.melririx.message.utils.MessageSender
import com.melririx.message.utils.SettingsManager
import com.melririx.message.utils.SyncHelper
import com.melririx.message.view.MainViewModel
import com.melririx.message.view.blockedThreads.BlockedThreadsViewModel
import com.melririx.message.view.newThread.NewThreadViewModel
import com.melririx.message.view.settings.SettingsContainerViewModel
import com.melririx.message.view.setup.SetupViewModel
import com.melririx.message.view.start.StartViewModel
import com.melririx.message.view.thread.ThreadContainerViewModel
import com.melririx.message.view.thread.mediaPicker.MediaPickerViewModel
import com.melririx.message.view.thread.threadDetail.ThreadDetailViewModel
import com.melririx.message.view.thread.threadInfo.ThreadInfoViewModel
import com.melririx.message.view.threads.ThreadsViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val appModule = module {
    single { CacheManager(androidContext()) }
    single { SettingsManager(androidContext(), get()) }
    // Room opens the database file on the first query through its open helper, not when it is
    // built here.
    single { Room.databaseBuilder(androidContext(), MessagesDatabase::class.java, "messages").build() }
    single { DBHelper(androidContext(), get()) }
    single { MessagingHelper(get(), get()) }
    single { SyncHelper(get(), get()) }
    single { MessageSender(get(), get(), get()) }
    // Singles are created lazily, so the observer is registered with the process lifecycle only
    // when something first asks for AppLifecycleObserver.
    single { AppLifecycleObserver().also { ProcessLifecycleOwner.get().lifecycle.addObserver(it) } }
    // viewModel gives each owner its own instance, kept across configuration changes, and the ones
    // that take get() receive the singles above.
    viewModel { MainViewModel() }
    viewModel { StartViewModel() }
    viewModel { SetupViewModel() }
    viewModel { ThreadsViewModel(get(), get()) }
    viewModel { BlockedThreadsViewModel(get()) }
    viewModel { ThreadContainerViewModel() }
    viewModel { SettingsContainerViewModel() }
    viewModel { NewThreadViewModel(get(), get()) }
    viewModel { ThreadDetailViewModel(get(), get(), get(), get()) }
    viewModel { MediaPickerViewModel(get()) }
    viewModel { ThreadInfoViewModel(get()) }
}
