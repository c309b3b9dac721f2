/*
 * Drives the app-notification settings screen: it inflates the preference XML, wires click
 * handlers for the LED colour and sound entries, and keeps the default notification channel in
 * step with the user's choices. Below Android O the sound entry launches the ringtone picker,
 * whose reply arrives in onActivityResult under request code 9878; the picked URI is cached and,
 * where a channel exists, set as the channel sound. The fragment registers itself as a
 * shared-preference listener in onViewCreated and unregisters in onDestroyView. While registered,
 * a change to the LED preference reapplies the channel's light state through applyLedColor.
 */
package com.melririx.message.view.settings

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View

import androidx.core.app.NotificationManagerCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager

import b.o.a.f_2

import com.melririx.message.R
import com.melririx.message.utils.CacheManager
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.utils.SettingsManager

import org.koin.android.ext.android.inject

class NotificationSettingsFragment : PreferenceFragmentCompat(),
    SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Both dependencies are resolved lazily through Koin on first access.
     */
    private val cacheManager: CacheManager by inject()
    private val settings: SettingsManager by inject()

    override fun onCreatePreferences(
        savedInstanceState: Bundle?,
        rootKey: String?
    ) {
        setPreferencesFromResource(R.xml.settings_app_notification, rootKey)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        PreferenceHelper.setClickListener(this, R.string.pref_ledcolor) {

            val colorsAvailable = context!!.resources.getIntArray(R.array.led_colors)
            // The current colour is read from the cache under "messages_led_color", the same key
            // applyLedColor writes. It defaults to the green_500 colour, or to 0 when the fragment
            // has no context at that moment.
            val selectedColor = cacheManager.get(
                "messages_led_color",
                context?.let {
                    PreferenceHelper.getColorCompat(
                        it,
                        R.color.green_500
                    )
                } ?: 0
            )
            // The same value is stored as both the selected and the original selection, together
            // with the full colour list and a cancel label, and these arguments are attached to
            // the dialog before it is shown.
            val argsDialogColor = Bundle()
            argsDialogColor.putIntArray("colors", colorsAvailable)
            argsDialogColor.putInt("selected_color", selectedColor)
            argsDialogColor.putInt("origina_selected_color", selectedColor)
            argsDialogColor.putCharSequence(
                "negative_button_text",
                resources.getString(R.string.cancel)
            )
            argsDialogColor.putBoolean("should_dismiss_on_color_selected", true)
            val dialog = f_2()
            dialog.arguments = argsDialogColor
            dialog.l = ColorSelectedListener(this)
            dialog.show(fragmentManager!!, "dialog")

        }
        PreferenceHelper.setClickListener(this, R.string.pref_sound) {
            // From O, the system screen for this package's default channel id is opened. Below
            // that, the ringtone picker is preselected with the stored URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Sound is configured on the notification channel itself
                val intent = Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                val packageName = activity?.packageName ?: ""
                intent.putExtra("android.provider.extra.APP_PACKAGE", packageName)
                intent.putExtra(
                    "android.provider.extra.CHANNEL_ID",
                    resources.getString(R.string.default_notification_channel_id)
                )
                startActivity(intent)
            } else {
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                intent.putExtra(
                    RingtoneManager.EXTRA_RINGTONE_TITLE,
                    resources.getString(R.string.pref_sound_title)
                )
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, settings.getRingtoneUri())
                // 9878 is the request code that onActivityResult matches to recognise the picker's
                // reply.
                startActivityForResult(
                    intent,
                    9878
                )
            }
        }
        // Paired with the unregister call in onDestroyView, so preference changes are handled only
        // while the view exists.
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(
            this
        )

        // The summary option is visible only on releases before Lollipop and hidden on all later
        // ones.
        findPreference<Preference>(resources.getString(R.string.pref_showsummary))?.setVisible(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
        )
    }

    override fun onDestroyView() {
        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this)
        super.onDestroyView()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only this request code with RESULT_OK and a non-null intent is processed. A cancelled
        // picker or a null picked URI leaves the stored sound unchanged.
        if (requestCode == 9878 && resultCode == Activity.RESULT_OK && data != null) {
            val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
            if (uri != null) {
                // The URI string is stored under the pref_sound key string through the settings'
                // own cache manager.
                settings.getCacheManager()
                    .put(
                        settings.context.resources.getString(R.string.pref_sound),
                        uri.toString()
                    )

                val notificationManager = NotificationManagerCompat.from(context!!)
                val channel =
                    notificationManager.getNotificationChannel(
                        resources.getString(R.string.default_notification_channel_id)
                    )
                // NotificationManagerCompat yields no channel below O. Passing the modified
                // channel back to createNotificationChannel under the same id submits the new
                // sound.
                if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channel.setSound(
                        uri,
                        AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
                    )
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }
    }

    override fun onSharedPreferenceChanged(
        sharedPreferences: SharedPreferences?,
        key: String?
    ) {
        // Only the LED toggle key is handled, and passing null keeps the stored colour while
        // reapplying the enabled flag. Any exception is swallowed, including the one applyLedColor
        // throws without a context.
        try {
            if (key == resources.getString(R.string.pref_notificatonled)) {
                applyLedColor(null)
            }
        } catch (ex: Exception) {
            // ignored
        }
    }

    /**
     * Caches the colour and sets it as the default channel's light colour (only when non-null), then
     * sets the channel's enabled state. Throws when the fragment has no context.
     */
    fun applyLedColor(color: Int?) {
        color?.let { cacheManager.put("messages_led_color", it) }
        if (context == null) throw NullPointerException()
        val notificationManager = NotificationManagerCompat.from(context!!)
        val channel =
            notificationManager.getNotificationChannel(
                resources.getString(R.string.default_notification_channel_id)
            )
        if (channel != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            color?.let {
                channel.setLightColor(color)
            }
            // Light enablement always follows settings.isLedEnabled(), whether or not a colour was
            // passed.
            channel.enableLights(settings.isLedEnabled())
            notificationManager.createNotificationChannel(channel)
        }
    }
}
