/*
 * Drives the app inside Robolectric from system properties and writes a screenshot of each screen
 * it reaches, using AppTest's app, ready, launch and waitFor. start builds one explicit Intent and
 * sends it as a broadcast when a receiver matches it. It then loops: launch the pending activity,
 * call waitFor twenty times, hand the activity to save, and follow the activity it started next.
 * save renders the decor view into a bitmap and writes it as a PNG.
 */
package com.melririx.message

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start under Robolectric, its host here. It launches start.component (MainActivity by default,
 * as the launcher does) or sends it as a broadcast when it names a receiver, with start.extras such as
 * "thread_id=5L,title=Ann" (L a Long, digits an Int), follows the activities that get started, and saves a
 * PNG of each screen under target/screens/. start.ready=true starts on a phone where the permissions and
 * the SMS role are already granted.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start : AppTest() {

    @Test
    fun start() {
        // Granting comes before the intent is built or sent, so the app sees the granted state
        // from its first call.
        if (System.getProperty("start.ready") == "true") ready()
        val name = System.getProperty("start.component") ?: ".view.MainActivity"
        // A leading dot is relative to the app's package, so ".view.MainActivity" becomes
        // packageName + ".view.MainActivity"; any other name is taken as a full class name.
        val intent = Intent().setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        System.getProperty("start.extras")?.split(",")?.filter { it.contains("=") }?.forEach {
            // limit = 2 splits at the first '=' only, so "a=b=c" gives key a and value "b=c"; a
            // comma can never be part of a value.
            val (key, value) = it.split("=", limit = 2)
            when {
                // "5L" becomes Long 5, "-3" becomes Int -3, and anything else, such as "5.0" or
                // "Ann", stays a String.
                value.matches(Regex("-?\\d+L")) -> intent.putExtra(key, value.dropLast(1).toLong())
                value.matches(Regex("-?\\d+")) -> intent.putExtra(key, value.toInt())
                else -> intent.putExtra(key, value)
            }
        }
        var next: Intent? = intent
        // A matching receiver means the component is a broadcast receiver; the first screen is
        // then whatever activity it started on the application, and if it started none the loop
        // never runs.
        if (app.packageManager.queryBroadcastReceivers(intent, 0).isNotEmpty()) {
            app.sendBroadcast(intent)
            waitFor { true }
            next = shadowOf(app).nextStartedActivity
        }
        var screen = 0
        while (next != null && screen < 5) {
            @Suppress("UNCHECKED_CAST")
            val activity = launch(Class.forName(next.component!!.className) as Class<Activity>, next)
            repeat(20) { waitFor { true } }
            save(activity, "target/screens/${++screen}-${activity.javaClass.simpleName}.png")
            next = shadowOf(activity).nextStartedActivity ?: shadowOf(app).nextStartedActivity
        }
    }

    private fun save(activity: Activity, path: String) {
        val view = activity.window.decorView
        // createBitmap throws for a zero width or height, which a view that is not laid out has,
        // so both are raised to at least 1.
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File(path).apply { parentFile.mkdirs() }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved $path")
    }
}
