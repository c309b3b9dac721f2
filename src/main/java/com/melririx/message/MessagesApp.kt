/*
 * Sets up the process at startup. It starts Koin with appModule, registers SentReports on the
 * message event bus, forces creation of the injected lifecycle observer, applies stored
 * preferences on Android 7.0 and later, and initialises the MoPub and Audience Network ad SDKs.
 * Koin must be started before anything that uses inject() or get(), including appLifecycleObserver
 * and applySettings.
 */
package com.melririx.message

import android.os.Build
import b.h.b.c.a.i_2
import com.mopub.common.MoPub
import com.mopub.common.SdkConfiguration
import com.mopub.common.SdkInitializationListener
import com.mopub.common.logging.MoPubLog
import com.melririx.message.utils.AppLifecycleObserver
import com.melririx.message.utils.MessageEventBus
import com.melririx.message.utils.SentReports
import com.melririx.message.utils.PreferenceHelper
import com.facebook.ads.AudienceNetworkAds
import androidx.multidex.MultiDexApplication
import i.a.a.a.f_2
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

class MessagesApp: MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()

        i_2.a(this)
        f_2.a(this, b.f.a.c.b_2(), b.f.a.a())

        startKoin {
            androidContext(this@MessagesApp)
            modules(appModule)
        }
        MessageEventBus.register(SentReports)

        // accessing the lazy property creates the apps lifecycle observer
        appLifecycleObserver

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // settings is resolved from Koin through get(), so this call has to come after
            // startKoin.
            PreferenceHelper.applySettings(this, settings = get())
        }

        b.p.a.a.a(b.p.a.k.b_2())

        // init mopub banner
        val sdkConfiguration = SdkConfiguration.Builder(resources.getString(R.string.mopub_unitid_banner_conversation))
            .withLogLevel(MoPubLog.LogLevel.DEBUG)
            .withLegitimateInterestAllowed(false)
            .build()
        // The banner ad unit id is the SDK configuration's ad unit, and because
        // EmptyInitializationListener ignores completion, nothing waits for MoPub to finish.
        MoPub.initializeSdk(this, sdkConfiguration, EmptyInitializationListener)

        // init facebook ad sdk
        AudienceNetworkAds.initialize(this)

    }

    /**
     * This is resolved lazily by inject(), so the instance is created on its first access in
     * onCreate.
     */
    private val appLifecycleObserver: AppLifecycleObserver by inject()

    /**
     * empty initialization listener needed for mopub
     */
    object EmptyInitializationListener : SdkInitializationListener {
        override fun onInitializationFinished() {
            // we do nothing here
        }
    }
}
