/*
 * Gives each Robolectric test a started app with PhoneProvider on every phone authority, a fake
 * SMS system service and a recorder on MessageEventBus. startPhone runs before each test and
 * stopApp after it, so the setup and teardown in between always happen in that order. Activities
 * opened through launch go into controllers and are torn down before the database is closed and
 * Koin stopped. waitFor drives the main looper while background work completes.
 */
package com.melririx.message

import android.app.Activity
import android.app.Application
import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.melririx.message.data.MessagesDatabase
import com.melririx.message.stubs.PhoneProvider
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.PreferenceHelper
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowServiceManager
import com.android.internal.telephony.ISms
import java.lang.reflect.Proxy
import java.time.Duration

/** Runs each test in the started app with the phone's providers stood in and the bus recorded. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Read on each access, so it is always the application of the running test.
     */
    val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Everything posted on the bus during the test, in order; tests search it by type or by
     * equality.
     */
    val events = mutableListOf<Any>()
    /**
     * Held in one field so the same function object goes to both register and unregister.
     */
    private val recorder: (Any) -> Unit = { events += it }
    val controllers = mutableListOf<ActivityController<*>>()

    @Before
    fun startPhone() {
        PhoneProvider.AUTHORITIES.forEach { Robolectric.setupContentProvider(PhoneProvider::class.java, it) }
        // Android creates the manifest's providers at start; Robolectric leaves that to the test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.melririx.message.lifecycle-process")
        MessageEventBus.register(recorder)
        // The phone's SMS service, which Robolectric lacks: subscription 1, an empty carrier config.
        ShadowServiceManager.addBinderService("isms", ISms::class.java, Proxy.newProxyInstance(ISms::class.java.classLoader, arrayOf(ISms::class.java)) { _, method, _ ->
            when (method.returnType) { Int::class.javaPrimitiveType -> 1; Boolean::class.javaPrimitiveType -> false; IBinder::class.java -> Binder(); Bundle::class.java -> Bundle(); else -> null }
        } as ISms)
    }

    @After
    fun stopApp() {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idle()
        // Each activity goes through pause, stop and destroy in the order Android calls them.
        controllers.forEach { it.pause().stop().destroy() }
        // The process goes to the background 700 ms after its last activity stops, as the next test expects.
        looper.idleFor(Duration.ofSeconds(1))
        MessageEventBus.unregister(recorder)
        // Resolved through Koin, so this has to run before stopKoin clears the context.
        koin<MessagesDatabase>().close()
        stopKoin()
    }

    /** The user has granted every permission and made the app the default SMS app. */
    fun ready() {
        shadowOf(app).grantPermissions(*PreferenceHelper.PERMISSIONS)
        shadowOf(app.getSystemService(RoleManager::class.java)).addHeldRole(RoleManager.ROLE_SMS)
    }

    /** Puts an SMS in the message store; type 1 is received, 2 sent. */
    fun sms(address: String, body: String, date: Long, read: Boolean = true, type: Int = 1) =
        app.contentResolver.insert(Uri.parse("content://sms"), ContentValues().apply {
            // The Boolean read flag is stored as given; a null Uri from the insert throws here.
            put("address", address); put("body", body); put("date", date); put("read", read); put("type", type)
        })!!

    /**
     * Resolves from the global Koin context, so this works only between app start and stopKoin.
     */
    inline fun <reified T : Any> koin(): T = KoinContextHandler.get().get()

    /**
     * setup() creates, starts and resumes the activity; the controller is kept for teardown.
     */
    fun <A : Activity> launch(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).also { controllers += it }.setup().get()

    /** Runs the main looper until the condition holds, letting background work finish. */
    fun waitFor(condition: () -> Boolean) {
        // Up to 1500 rounds: 1500 × 20 ms is 30 s of looper time, and the 10 ms sleeps add at
        // least 15 s of real time.
        repeat(1500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            // Checked after the idle, so waitFor { true } advances the looper by exactly one 20 ms
            // step.
            if (condition()) return
            // The real sleep lets threads outside the main looper make progress between checks.
            Thread.sleep(10)
        }
        fail("condition not met")
    }
}
