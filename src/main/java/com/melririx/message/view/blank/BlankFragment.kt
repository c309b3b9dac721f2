/*
 * Shows a fixed layout and has no logic. Passing false for attachToRoot is needed because the
 * fragment manager adds the returned view to the container itself.
 */
package com.melririx.message.view.blank

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.melririx.message.R

class BlankFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_blank, container, false)
    }
}
