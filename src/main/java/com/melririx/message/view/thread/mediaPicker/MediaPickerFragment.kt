/*
 * Lets the user pick a media item from a two-column grid or take a new photo, and hands the choice
 * to the activity-scoped ThreadContainerViewModel before leaving the screen. On a first run,
 * onViewCreated checks read access to external storage, asking through a headless
 * PermissionFragment when it is missing, and has vm.onViewCreated run either at once or through
 * the permission callback. A photo is taken by dispatchCameraIntent, which has createImageFile
 * make the target file and record its path in currentPhotoPath, then starts the camera with
 * request code 1999. That path is kept in saved state so onActivityResult can still wrap it in a
 * MediaItem after the screen is recreated.
 */
package com.melririx.message.view.thread.mediaPicker

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.GridLayoutManager
import com.melririx.message.R
import com.melririx.message.databinding.MediaPickerBinding
import com.melririx.message.model.MediaItem
import com.melririx.message.utils.navController
import com.melririx.message.utils.navigateBack
import com.melririx.message.utils.permissions.PermissionCallback
import com.melririx.message.utils.permissions.PermissionFragment
import com.melririx.message.utils.permissions.PermissionRequest
import com.melririx.message.view.base.BaseFragment
import com.melririx.message.view.thread.ThreadContainerViewModel
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaPickerFragment : BaseFragment<MediaPickerBinding, MediaPickerView, MediaPickerViewModel>(),
    MediaPickerView {
    override val vm: MediaPickerViewModel by viewModel()
    val activityVM: ThreadContainerViewModel by sharedViewModel()
    /**
     * Empty until createImageFile runs or saved state restores it; onActivityResult uses it as is.
     */
    private var currentPhotoPath: String = ""


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.media_picker_fragment, container, false)
        binding.view = this
        binding.vm = vm
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reads back what onSaveInstanceState wrote; with no saved state the field keeps its
        // default.
        savedInstanceState?.getString("current_photo_path")?.let { currentPhotoPath = it }
        // When isFirstRun is false, neither the permission check nor vm.onViewCreated runs.
        if(!activityVM.isFirstRun()) return
        runWithStoragePermission()
    }

    override fun setupGrid(adapter: MediaPickerAdapter) {
        binding.rvMedia.layoutManager = GridLayoutManager(context, 2)
        binding.rvMedia.adapter = adapter
    }

    override fun onItemSelected(item: MediaItem) {
        // A picked item goes through attachMedia, while a captured photo goes through
        // attachCapturedMedia in onActivityResult; a failing navigateUp is swallowed, so the item
        // stays attached even if the screen does not close.
        activityVM.attachMedia(item)
        navController()?.let { controller ->
            try {
                controller.navigateUp()
            } catch (exception: Exception) {

            }
        }
    }

    override fun dispatchCameraIntent() {
        context?.also { safeContext ->
            Intent(MediaStore.ACTION_IMAGE_CAPTURE).also { takePictureIntent ->
                // Ensure that there's a camera activity to handle the intent
                takePictureIntent.resolveActivity(safeContext.packageManager)?.also {
                    // Create the File where the photo should go
                    val photoFile: File? = try {
                        // On IOException the file is null and the camera is simply not started,
                        // with nothing shown to the user.
                        createImageFile()
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        null
                    }
                    // Continue only if the File was successfully created
                    photoFile?.also {
                        // getUriForFile throws IllegalArgumentException unless a FileProvider with
                        // this authority is declared and its paths cover the file.
                        val photoURI: Uri = FileProvider.getUriForFile(
                            safeContext,
                            "com.melririx.message.fileprovider",
                            it
                        )
                        // With EXTRA_OUTPUT the camera writes the full image into that file, which
                        // is why onActivityResult ignores the returned Intent and reads
                        // currentPhotoPath.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                        // 1999 is the request code of the camera capture
                        startActivityForResult(takePictureIntent, 1999)
                    }
                }
            }
        }
    }

    @Throws(IOException::class)
    fun createImageFile(): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // App-specific storage; if the fragment has no context this is null and createTempFile
        // falls back to the system temporary directory.
        val storageDir: File? = context?.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        // createTempFile inserts a generated number between prefix and suffix, so two captures in
        // the same second still get distinct files: JPEG_, the yyyyMMdd_HHmmss stamp, an
        // underscore, the number, then .jpg.
        return File.createTempFile(
            "JPEG_${timeStamp}_", /* prefix */
            ".jpg", /* suffix */
            storageDir /* directory */
        ).apply {
            // Save the file path for use once the capture returns
            currentPhotoPath = absolutePath
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept for a capture that returns after the screen was recreated.
        outState.putString("current_photo_path", currentPhotoPath)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled or failed capture attaches nothing and leaves currentPhotoPath pointing at
        // the file made for it.
        if(requestCode == 1999 && resultCode == Activity.RESULT_OK) {
            val mediaItem = MediaItem(currentPhotoPath)
            activityVM.attachCapturedMedia(mediaItem)
            navController()?.navigateBack()
        }
    }

    /**
     * Always returns null; the real effect is that the callback runs, either immediately when
     * access is already granted or later through the PermissionFragment listener.
     */
    fun runWithStoragePermission(): Any? {
        val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        val callback: () -> Unit = { vm.onViewCreated() }
        // Default permission options
        val handleRationale = true
        val rationaleMessage = ""
        val handlePermanentlyDenied = true
        val permanentlyDeniedMessage = ""

        Log.d("runWithPermissions", "runWithPermissions: start")
        Log.d("runWithPermissions", "runWithPermissions: permissions to check: $permissions")
        Log.d("runWithPermissions", "runWithPermissions: context found")
        val targetContext = context
        // Without a context the permissions count as granted
        val hasPermissions = targetContext == null || permissions.all {
            ContextCompat.checkSelfPermission(targetContext, it) == PackageManager.PERMISSION_GRANTED
        }
        if (hasPermissions) {
            Log.d("runWithPermissions", "runWithPermissions: already has required permissions. Proceed with the execution.")
            callback()
        } else {
            Log.d("runWithPermissions", "runWithPermissions: doesn't have required permissions")
            // An existing PermissionFragment is looked up by its canonical class name tag, and
            // only when the context is an AppCompatActivity; otherwise a new one is created below.
            var permissionFragment = if (targetContext is AppCompatActivity) {
                targetContext.supportFragmentManager
                    ?.findFragmentByTag(PermissionFragment::class.java.canonicalName) as PermissionFragment?
            } else {
                null
            }
            if (permissionFragment == null) {
                Log.d("runWithPermissions", "runWithPermissions: adding headless fragment for asking permissions")
                permissionFragment = PermissionFragment.newInstance()
                if (targetContext is AppCompatActivity) {
                    val transaction = targetContext.supportFragmentManager.beginTransaction()
                    transaction.add(permissionFragment, PermissionFragment::class.java.canonicalName)
                    transaction.commit()
                    // Runs the add immediately so the fragment is attached before
                    // requestPermissionsFromUser is called further down.
                    targetContext.supportFragmentManager?.executePendingTransactions()
                }
            }
            permissionFragment.listener = PermissionCallback(callback)
            Log.d("QuickPermissionsKotlin", "onCreate: listeners set")
            // copyOf gives the request its own array, so later changes to permissions do not reach
            // it.
            val request = PermissionRequest(permissionFragment, permissions.copyOf())
            request.handleRationale = handleRationale
            request.handlePermanentlyDenied = handlePermanentlyDenied
            // A blank message is replaced by the built-in wording; the same rule applies to the
            // permanently-denied message below.
            request.rationaleMessage = if (rationaleMessage.isBlank()) {
                "These permissions are required to perform this feature. Please allow us to use this feature. "
            } else {
                rationaleMessage
            }
            request.permanentlyDeniedMessage = if (permanentlyDeniedMessage.isBlank()) {
                "Some permissions are permanently denied which are required to perform this operation. Please open app settings to grant these permissions."
            } else {
                permanentlyDeniedMessage
            }
            request.rationaleHandler = null
            request.permanentlyDeniedHandler = null
            request.deniedHandler = null
            permissionFragment.request = request
            // The outcome arrives through the listener set above, not through this method's return
            // value.
            permissionFragment.requestPermissionsFromUser()
        }
        return null
    }
}
