package com.melririx.message.utils

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

/** Navigates by the action, ignoring one the current destination does not have. */
fun navigate(controller: NavController?, actionId: Int, args: Bundle? = null) {
    try {
        controller?.navigate(actionId, args)
    } catch (e: IllegalArgumentException) {
    }
}

fun NavController.navigateBack() = popBackStack()

/** The fragment's NavController, or null when it is not in a navigation host. */
fun Fragment.navController(): NavController? = try {
    NavHostFragment.findNavController(this)
} catch (e: IllegalStateException) {
    null
}
