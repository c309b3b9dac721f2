package com.melririx.message.view.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.databinding.ViewDataBinding
import androidx.navigation.findNavController
import com.melririx.message.R
import com.melririx.message.utils.PreferenceHelper
import org.koin.android.ext.android.get

abstract class BaseActivity<B : ViewDataBinding, V : BaseView, VM : BaseViewModel<in V>> : AppCompatActivity() {

    abstract val vm: VM

    lateinit var binding: B

    private var onResult: (() -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        PreferenceHelper.applyLook(this, get())
        super.onCreate(savedInstanceState)
        vm.firstRun = savedInstanceState == null
        @Suppress("UNCHECKED_CAST")
        vm.view = this as V
    }

    /** Asks for the permissions, or starts the intent, and runs [then] when the answer comes back. */
    fun askFor(permissions: Array<String>?, intent: Intent?, then: () -> Unit) {
        onResult = then
        if (permissions != null) {
            ActivityCompat.requestPermissions(this, permissions, REQUEST_ASK)
        } else {
            startActivityForResult(intent, REQUEST_ASK)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_ASK) onResult?.invoke()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_ASK) onResult?.invoke()
    }

    /** Leaves the finished setup for the conversation list. */
    fun closeSetup() {
        findNavController(R.id.nav_host_fragment).navigate(R.id.action_setupFragment_to_threadsFragment)
    }

    companion object {
        private const val REQUEST_ASK = 4242
    }
}
