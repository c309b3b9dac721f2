/*
 * Fills the new-conversation screen with the phone book: on attach it reads every contact number
 * through DBHelper.run and hands the resulting list to the view, if one is still attached.
 */
package com.melririx.message.view.newThread

import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import com.melririx.message.model.Contact
import com.melririx.message.utils.DBHelper
import com.melririx.message.utils.MessageSender
import com.melririx.message.view.base.BaseView
import com.melririx.message.view.base.BaseViewModel

interface NewThreadView : BaseView {
    fun setPhoneBook(phoneBook: List<Contact>)
}

class NewThreadViewModel(val messageSender: MessageSender, private val dbHelper: DBHelper) : BaseViewModel<NewThreadView>() {

    /** Offers the phone book's numbers, by name. */
    override fun onViewAttached(arguments: Bundle?) = dbHelper.run(this, {
        context.contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER), null, null, Phone.DISPLAY_NAME)?.use { c ->
            generateSequence {
                // Each row becomes a Contact holding the name, the normalized number and the
                // number as stored; a null column becomes an empty string. The sequence ends when
                // the cursor has no next row, after which use closes the cursor.
                if (c.moveToNext()) Contact(c.getString(0) ?: "", PhoneNumberUtils.normalizeNumber(c.getString(1) ?: ""), c.getString(1) ?: "", null) else null
            }.toList()
        } ?: emptyList()
    }) { view?.setPhoneBook(it) }
}
