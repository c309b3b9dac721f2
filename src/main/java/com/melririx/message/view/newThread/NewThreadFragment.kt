/*
 * Lets the user pick a recipient from the phone book or type one, then send a first message and
 * open the resulting thread. setPhoneBook fills the chips input and listens to it. Adding or
 * removing chips updates selectedNumber and shows or hides the reply input, and typing offers the
 * typed text as a manual contact. onViewCreated wires the send button to vm.messageSender, whose
 * callback passes a thread id to openThread. openThread starts the thread activity and pops this
 * screen. setPhoneBook uses binding, so it must run after onCreateView.
 */
package com.melririx.message.view.newThread

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.ViewModelStoreOwner
import android.telephony.PhoneNumberUtils
import com.melririx.message.utils.navController
import com.melririx.message.model.Contact
import com.melririx.message.databinding.NewThreadFragmentBinding
import com.melririx.message.view.MainViewModel
import com.melririx.message.view.base.BaseFragment
import com.melririx.message.widget.materialchips.model.ChipItem
import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import com.melririx.message.R
import com.melririx.message.view.thread.ThreadContainerActivity
import com.melririx.message.widget.materialchips.ChipsInput

class NewThreadFragment :

    BaseFragment<NewThreadFragmentBinding, NewThreadView, NewThreadViewModel>(), NewThreadView {
    override val vm: NewThreadViewModel by lazy {
        get<NewThreadViewModel>()
    }
    private val activityVm: MainViewModel by lazy {
        getSharedViewModel<MainViewModel>()
    }
    /**
     * Holds a single number, and an empty string means no recipient. Sending uses only this
     * number, even when several chips are selected.
     */
    private var selectedNumber: String = ""

    override fun setPhoneBook(phoneBook: List<Contact>) {
        binding.chipinputRecipients.setFilterableList(phoneBook)

        binding.chipinputRecipients.addChipsListener(object : ChipsInput.ChipsListener {
            override fun onChipAdded(chip: ChipItem?, newSize: Int) {
                // The newest chip replaces the number; a null chip leaves it empty but still shows
                // the input.
                selectedNumber = (chip as Contact?)?.phoneNumber ?: ""
                binding.inputLayout.setVisibility(View.VISIBLE)
            }

            override fun onChipRemoved(chip: ChipItem?, newSize: Int) {
                // The number goes back to the last chip left; the reply input hides once none is.
                selectedNumber = (binding.chipinputRecipients.selectedChipList.lastOrNull() as Contact?)?.phoneNumber ?: ""
                if (newSize == 0){
                    binding.inputLayout.setVisibility(View.GONE)
                }
            }

            override fun onTextChanged(charSequence: CharSequence?) {
                // Any exception while setting the manual entry is caught and ignored.
                try {
                    val search = charSequence?.toString() ?: ""
                    if (search.isNotBlank()){
                        // Non-blank text becomes a Contact whose name is the raw text and whose
                        // number is normalized; for example, "(555) 123" gives "555123".
                        binding.chipinputRecipients?.filterableListView?.filterableAdapter?.itemFilter?.manualEntry =
                            Contact(search, PhoneNumberUtils.normalizeNumber(search), search, null)
                    }else{
                        // Blank text clears the manual entry, so no empty contact is suggested.
                        binding.chipinputRecipients?.filterableListView?.filterableAdapter?.itemFilter?.manualEntry =
                            null
                    }
                }catch (e: Exception){

                }
            }
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        binding = DataBindingUtil.inflate(
            inflater,
            R.layout.new_thread_fragment, container, false
        )
        binding.setVm(vm)
        binding.setView(this)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding.inputLayout.findViewById<ImageView>(R.id.iv_send).setOnClickListener {
            val messageSender = vm.messageSender
            val context = context!!
            val text = binding.inputLayout.findViewById<EditText>(R.id.et_textbox).text.toString()
            // The text box is cleared right after its text is read and before the send starts.
            binding.inputLayout.findViewById<EditText>(R.id.et_textbox).setText("")
            // The callback receives the id of the thread the message went to.
            messageSender.sendMessage(null, vm, context, null, selectedNumber, text) {
                openThread(it)
            }

        }

    }

    fun openThread(threadId: Long){
        val intent = Intent(activity, ThreadContainerActivity::class.java)
        // The id goes under "thread_id" as a Long, the same key and type FloatingActivity puts in
        // its nav bundle.
        intent.putExtra("thread_id", threadId)
        startActivity(intent)
        // navController() may return null, in which case nothing is popped and this screen stays
        // on the stack.
        navController()?.popBackStack()
    }

}
