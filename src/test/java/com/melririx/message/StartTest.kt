/*
 * Walks a first launch from MainActivity's setup fragment through to the threads fragment. Before
 * launching, it checks what the application set up at start: the last two entries of
 * i.a.a.a.f_2.kits, b.p.a.a.config and b.h.b.c.a.i_2.context. The onboarding pager is then
 * advanced by tapping each page's action button. The permission request and the SMS role request
 * are answered by the test itself through the activity's shadow.
 */
package com.melririx.message

import android.app.Activity
import android.app.role.RoleManager
import android.widget.Button
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.melririx.message.utils.AppLifecycleObserver
import com.melririx.message.utils.PreferenceHelper
import com.melririx.message.view.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {

    @Test
    fun firstLaunchGoesThroughSetupToTheConversationList() {
        assertEquals(listOf(b.f.a.c.b_2::class, b.f.a.a::class), i.a.a.a.f_2.kits.takeLast(2).map { it::class })
        assertTrue(b.p.a.a.config != null && b.h.b.c.a.i_2.context == app)
        val activity = launch(MainActivity::class.java)
        assertTrue(koin<AppLifecycleObserver>().isInForeground)
        val nav = activity.findNavController(R.id.nav_host_fragment)
        waitFor { nav.currentDestination?.id == R.id.setupFragment }
        val pager = activity.findViewById<ViewPager2>(R.id.vp_onboarding)!!
        // Looked up afresh on every call, because each page has its own holder in ViewPager2's
        // inner RecyclerView (child 0), and findViewHolderForAdapterPosition gives null until the
        // current page is laid out.
        fun button(): Button {
            waitFor { true }
            val page = (pager.getChildAt(0) as RecyclerView).findViewHolderForAdapterPosition(pager.currentItem)!!
            return page.itemView.findViewById(R.id.btn_action)!!
        }

        button().performClick()
        assertEquals(1, pager.currentItem)
        assertEquals("Allow", button().text)
        button().performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(PreferenceHelper.PERMISSIONS.toList(), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        // IntArray(n) is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every requested
        // permission is reported as granted.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))

        assertEquals("Set as default", button().text)
        button().performClick()
        val roleRequest = shadowOf(activity).nextStartedActivityForResult
        // ready runs before the result arrives, so the app finds the role already granted when it
        // handles RESULT_OK.
        ready()
        shadowOf(activity).receiveResult(roleRequest.intent, Activity.RESULT_OK, null)

        assertEquals("Finish", button().text)
        button().performClick()
        waitFor { nav.currentDestination?.id == R.id.threadsFragment }
    }
}
