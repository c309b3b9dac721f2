package com.melririx.message.utils

import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment

/** The fragment's NavController, or null when it is not in a navigation host. */
fun Fragment.navController(): NavController? = try {
    NavHostFragment.findNavController(this)
} catch (e: IllegalStateException) {
    null
}
