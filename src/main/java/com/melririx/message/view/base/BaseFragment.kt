package com.melririx.message.view.base

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import com.melririx.message.utils.MessageEventBus
import com.mopub.mobileads.MoPubView

abstract class BaseFragment<B : ViewDataBinding, V : BaseView, VM : BaseViewModel<in V>> : Fragment() {

    abstract val vm: VM

    lateinit var binding: B

    /** The fallback banner, destroyed with the view. */
    var moPubView: MoPubView? = null

    private val eventListener: (Any) -> Unit = { if (view != null) onEvent(it) }

    override fun onViewCreated(view: View, savedInstanceState: android.os.Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        @Suppress("UNCHECKED_CAST")
        vm.view = this as V
        vm.onViewAttached(arguments)
        MessageEventBus.register(eventListener)
    }

    override fun onDestroyView() {
        MessageEventBus.unregister(eventListener)
        moPubView?.destroy()
        vm.view = null
        super.onDestroyView()
    }

    /** Receives every event posted on the bus while the view exists. */
    open fun onEvent(event: Any) {}

    private val inputMethodManager get() = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager

    fun showKeyboard(view: View) {
        view.requestFocus()
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard() {
        inputMethodManager.hideSoftInputFromWindow(view?.windowToken, 0)
    }
}
