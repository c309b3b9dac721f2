package com.melririx.message.utils.permissions

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.fragment.app.Fragment
import com.melririx.message.R

/** Runs the work that waited for the permissions once they are granted. */
class PermissionCallback(private val onGranted: () -> Unit) {
    fun granted() = onGranted()
}

/**
 * A permission request and how its answers are handled: a denial the system would explain again
 * shows the rationale with a retry, a permanent one offers the app's settings; a handler set here
 * replaces the dialog.
 */
class PermissionRequest(val fragment: PermissionFragment, val permissions: Array<String>) {
    var handleRationale = true
    var rationaleMessage = ""
    var handlePermanentlyDenied = true
    var permanentlyDeniedMessage = ""
    var rationaleHandler: ((PermissionRequest) -> Unit)? = null
    var permanentlyDeniedHandler: ((PermissionRequest) -> Unit)? = null
    var deniedHandler: ((PermissionRequest) -> Unit)? = null
}

/** A fragment without a view that asks for a request's permissions. */
class PermissionFragment : Fragment() {
    var listener: PermissionCallback? = null
    var request: PermissionRequest? = null

    fun requestPermissionsFromUser() {
        request?.let { requestPermissions(it.permissions, REQUEST_CODE) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val request = request ?: return
        val denied = permissions.filterIndexed { i, _ -> grantResults.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        when {
            denied.isEmpty() -> listener?.granted()
            denied.any { shouldShowRequestPermissionRationale(it) } -> when {
                request.rationaleHandler != null -> request.rationaleHandler?.invoke(request)
                request.handleRationale -> ask(request.rationaleMessage, R.string.try_again) { requestPermissionsFromUser() }
                else -> request.deniedHandler?.invoke(request)
            }
            request.permanentlyDeniedHandler != null -> request.permanentlyDeniedHandler?.invoke(request)
            request.handlePermanentlyDenied -> ask(request.permanentlyDeniedMessage, R.string.settings) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", requireContext().packageName, null)))
            }
            else -> request.deniedHandler?.invoke(request)
        }
    }

    private fun ask(message: String, action: Int, then: () -> Unit) {
        AlertDialog.Builder(requireContext()).setMessage(message)
            .setPositiveButton(action) { _, _ -> then() }
            .setNegativeButton(R.string.cancel) { _, _ -> request?.deniedHandler?.invoke(request!!) }
            .show()
    }

    companion object {
        private const val REQUEST_CODE = 77

        fun newInstance() = PermissionFragment()
    }
}
