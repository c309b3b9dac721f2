/*
 * Finds the new conversation screen's recipient chip input and message input area, and wires no
 * clicks.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.R;
import com.melririx.message.view.newThread.NewThreadView;
import com.melririx.message.view.newThread.NewThreadViewModel;
import com.melririx.message.widget.materialchips.ChipsInput;

public class NewThreadFragmentBinding extends BaseBinding<NewThreadView, NewThreadViewModel> {
    public final ChipsInput chipinputRecipients;
    public final View inputLayout;

    public NewThreadFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        // Each field is null when the layout holds no view with that id.
        chipinputRecipients = root.findViewById(R.id.chipinput_recipients);
        inputLayout = root.findViewById(R.id.input_layout);
    }
}
