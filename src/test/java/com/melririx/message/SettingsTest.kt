/*
 * Drives the settings screens: every category's navigation, then the colour, theme, text,
 * notification and compose or reply settings. Each test changes values through preference clicks,
 * change listeners, time pickers or colour dialogs, checks what CacheManager stored, and then
 * checks the effect on a freshly launched MainActivity, a notification channel, a received SMS, or
 * a thread and popup screen. The settings activity is launched before every test and stays the
 * first controller, so activity and screen always find it. A new MainActivity stands in for the
 * recreate that themes need, because colours and fonts are read when a screen starts.
 */
package com.melririx.message

import android.app.Activity
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.media.RingtoneManager
import android.net.Uri
import android.os.Vibrator
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.utils.SettingsManager
import com.melririx.message.view.MainActivity
import com.melririx.message.view.floatingActivity.FloatingActivity
import com.melririx.message.view.settings.NotificationSettingsFragment
import com.melririx.message.view.settings.SettingsContainerActivity
import com.melririx.message.view.thread.ThreadContainerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class SettingsTest : AppTest() {

    /** The settings screen, also once it has been recreated. */
    private val activity get() = controllers.first().get() as Activity
    /**
     * Resolved on each access, so it follows the current Koin context.
     */
    private val cache get() = koin<CacheManager>()
    /**
     * The preference screen currently shown inside the navigation host; single() fails if the
     * activity holds more than one fragment.
     */
    private val screen get() = (activity as SettingsContainerActivity).supportFragmentManager.fragments.single().childFragmentManager.primaryNavigationFragment as PreferenceFragmentCompat
    /**
     * Looks up by key string on the screen now showing; the assertion fails when the key belongs
     * to another screen.
     */
    private fun <T : Preference> pref(key: Int) = screen.findPreference<T>(app.getString(key))!!
    /**
     * Stored values are read as strings, and null when the key was never set.
     */
    private fun stored(key: Int) = cache.get<String?>(app.getString(key), null)

    @Before
    fun openSettings() {
        ready()
        // Launched first, so controllers.first() is always this screen, even after other
        // activities are added.
        launch(SettingsContainerActivity::class.java)
    }

    private fun open(category: Int) {
        // A click on a category navigates, and a click on a setting acts on it; one looper step
        // follows either way.
        pref<Preference>(category).performClick()
        waitFor { true }
    }

    /** Picks the swatch of the colour dialog that is showing. */
    private fun pickColor(index: Int) {
        // Depth-first search for the swatch grid inside the dialog's views.
        fun grid(v: View): GridLayout? = v as? GridLayout ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { grid(g.getChildAt(it)) } }
        grid(ShadowDialog.getLatestDialog().window!!.decorView)!!.getChildAt(index).performClick()
        waitFor { true }
    }

    /**
     * A new MainActivity reads the stored settings on creation, which makes it act as a recreated
     * screen.
     */
    private fun recreated(): Activity = launch(MainActivity::class.java).also { waitFor { true } }

    @Test
    fun eachCategoryOpensItsScreen() {
        val nav = activity.findNavController(R.id.nav_host_fragment)
        mapOf(R.string.prefcategory_look to R.id.lookSettingsFragment, R.string.prefcategory_general to R.id.generalSettingsFragment,
            R.string.prefcategory_notifications to R.id.notificationSettingsFragment, R.string.prefcategory_compose to R.id.composeSettingsFragment,
            R.string.prefcategory_reply to R.id.replySettingsFragment, R.string.prefcategory_mms to R.id.MMSSettingsFragment
        ).forEach { (category, screenId) ->
            open(category)
            // Each category leads to its own navigation destination.
            assertEquals(screenId, nav.currentDestination!!.id)
            // Back returns to the category list before the next category opens.
            activity.onBackPressed()
            waitFor { true }
        }
    }

    @Test
    fun accentColourIsStoredAndUsedByRecreatedScreens() {
        // Before any choice, the theme's secondary colour is blue_500.
        assertEquals(app.getColor(R.color.blue_500), PreferenceHelper.getThemedColor(R.attr.colorSecondary, activity))
        open(R.string.pref_accentColor)
        pickColor(0)
        val red = app.resources.getIntArray(R.array.accent_colors)[0]
        // The picked colour is stored under messages_accent_color.
        assertEquals(red, cache.get("messages_accent_color", 0))
        // The colour pick also flags that open screens should be recreated.
        assertTrue(cache.getBoolean("KEY_SHOULD_RECREATE", false))
        assertEquals(red, PreferenceHelper.getThemedColor(R.attr.colorAccent, recreated()))
    }

    @Test
    fun backgroundAutoDarkAndDayTimes() {
        pref<ListPreference>(R.string.pref_backgroundColor).callChangeListener("2")
        waitFor { true }
        assertEquals("2", stored(R.string.pref_backgroundColor))
        // Background value "2" gives a recreated screen the bg_dark background.
        assertEquals(app.getColor(R.color.bg_dark), PreferenceHelper.getThemedColor(R.attr.themed_color_bg, recreated()))

        open(R.string.prefcategory_look)
        pref<Preference>(R.string.pref_autodark).performClick()
        waitFor { true }
        // Switching auto-dark on also stores background value "1".
        assertTrue(koin<SettingsManager>().isAutoDark())
        assertEquals("1", stored(R.string.pref_backgroundColor))

        listOf(R.string.pref_daystart to (7 to 5), R.string.pref_dayend to (13 to 30)).forEach { (key, time) ->
            open(key)
            val dialog = ShadowDialog.getLatestDialog() as TimePickerDialog
            // 7:05 and 13:30 are set as the day's start and end.
            dialog.updateTime(time.first, time.second)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { true }
        }
        // Summaries show the times as zero-padded hours and minutes, so 7 and 5 become "07:05".
        assertEquals(listOf("07:05", "13:30"), listOf(R.string.pref_daystart, R.string.pref_dayend).map { pref<Preference>(it).summary.toString() })
        activity.onBackPressed()
        waitFor { true }
        pref<ListPreference>(R.string.pref_backgroundColor).callChangeListener("3")
        // Choosing background "3" turns auto-dark off again.
        assertFalse(koin<SettingsManager>().isAutoDark())
    }

    @Test
    fun textSizeWeightAndFontsApplyAfterTheRecreate() {
        open(R.string.prefcategory_look)
        // Values go through each preference's change listener, just as a user's choice would.
        listOf(R.string.pref_textsize to "1.3", R.string.pref_fontweight to "bold", R.string.pref_fontfamily_ui to "serif", R.string.pref_fontfamily_content to "monospace")
            .forEach { (key, value) -> pref<Preference>(key).callChangeListener(value); waitFor { true } }
        assertEquals("1.3", stored(R.string.pref_textsize))
        // A stored message gives the main list a row, and with it a title and a body view.
        sms("+15550001", "Hi", 1000)
        val main = recreated()
        waitFor { main.findViewById<View>(R.id.tv_body) != null }
        val title = main.findViewById<TextView>(R.id.tv_title)!!
        // 22 sp scaled by 1.3; at a scaledDensity of 1 that is 28.6 px, allowed to be off by 0.5.
        assertEquals(22 * 1.3f * app.resources.displayMetrics.scaledDensity, title.textSize, 0.5f)
        // The UI font family and the bold weight both apply to the title.
        assertEquals("serif" to Typeface.BOLD, shadowOf(title.typeface).fontDescription.let { it.familyName to it.style })
        // The content font applies to the message body, apart from the UI font.
        assertEquals("monospace", shadowOf(main.findViewById<TextView>(R.id.tv_body)!!.typeface).fontDescription.familyName)
    }

    @Test
    fun notificationLightVibrationAndSoundAreStoredAndApplied() {
        open(R.string.prefcategory_notifications)
        open(R.string.pref_ledcolor)
        pickColor(1)
        // Re-fetched on every call, so each check sees the channel as it is at that time.
        val channel = { app.getSystemService(NotificationManager::class.java).getNotificationChannel(app.getString(R.string.default_notification_channel_id)) }
        // The second LED colour is set on the default channel.
        assertEquals(app.resources.getIntArray(R.array.led_colors)[1], channel().lightColor)
        open(R.string.pref_notificatonled)
        // Switching the LED setting turns the channel's lights off, but the colour is still
        // stored.
        assertFalse(channel().shouldShowLights())
        assertEquals(channel().lightColor, cache.get("messages_led_color", 0))

        // A new message vibrates only while the vibration setting is on.
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        // Each round flips the vibration setting and then receives a message: off for the first
        // sender, back on for the second.
        listOf("+15550001" to false, "+15550002" to true).forEachIndexed { i, (from, vibrates) ->
            open(R.string.pref_vibration)
            app.sendOrderedBroadcast(Intent("android.provider.Telephony.SMS_DELIVER").putExtra("format", "3gpp").putExtra("pdus", arrayOf<Any>(ReceiversTest.pdu(from, "Hi"))), null)
            // Waits for this round's notification, i + 1 of them in all.
            waitFor { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size == i + 1 }
            assertEquals(vibrates, vibrator.milliseconds > 0)
        }

        open(R.string.pref_sound)
        val started = shadowOf(activity).nextStartedActivity
        // The sound setting opens the system settings for the "messages" channel.
        assertEquals("android.settings.CHANNEL_NOTIFICATION_SETTINGS" to "messages", started.action to started.getStringExtra("android.provider.extra.CHANNEL_ID"))
        val sound = Uri.parse("content://media/internal/audio/media/7")
        (screen as NotificationSettingsFragment).onActivityResult(9878, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound))
        assertEquals(sound.toString(), stored(R.string.pref_sound))
        // The ringtone is both stored and set on the channel.
        assertEquals(sound, channel().sound)
    }

    @Test
    fun remainingScreensChangeWhatReadsThem() {
        listOf(R.string.prefcategory_general to R.string.pref_deliveryreport, R.string.prefcategory_mms to R.string.pref_mmssize,
            R.string.prefcategory_compose to R.string.pref_sendonenter, R.string.prefcategory_reply to R.string.pref_reply_close).forEach { (category, key) ->
            open(category)
            pref<Preference>(key)
            // Both the MMS size and delivery report settings are only looked up; the send-on-enter
            // and reply-close switches are flipped.
            if (key != R.string.pref_mmssize && key != R.string.pref_deliveryreport) pref<Preference>(key).performClick()
            activity.onBackPressed()
            waitFor { true }
        }
        val db = koin<DBHelper>()
        val message = com.melririx.message.model.LocalMessage(address = "+15550001", text = "Hi")
        // The message is added to a conversation, and that gives it a threadId to open.
        db.insertMessage(message, null) { message.id = it; db.addToConversation(message) }
        waitFor { message.id != 0L }
        val thread = launch(ThreadContainerActivity::class.java, Intent(app, ThreadContainerActivity::class.java).putExtra("thread_id", message.threadId))
        waitFor { thread.findViewById<View>(R.id.rv_messages) != null }
        val input = thread.findViewById<EditText>(R.id.et_textbox)!!
        input.setText("By enter")
        // A full key press of Enter sends the text, because send-on-enter was flipped.
        listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { input.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_ENTER)) }
        // Sending by Enter stores the text as the last sent message.
        waitFor { db.getMessageDao().getLastSent()?.text == "By enter" }

        val popup = launch(FloatingActivity::class.java, Intent(app, FloatingActivity::class.java).putExtra("intent_extra_messages_threadid", message.threadId.toInt()))
        // With reply-close flipped, a tap on fl_parent finishes the popup.
        popup.findViewById<View>(R.id.fl_parent)!!.performClick()
        assertTrue(popup.isFinishing)
    }
}
