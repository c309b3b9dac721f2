/*
 * Binds the start screen's layout to its screen and StartViewModel, finding no views and wiring no
 * clicks.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.view.start.StartView;
import com.melririx.message.view.start.StartViewModel;

public class StartFragmentBinding extends BaseBinding<StartView, StartViewModel> {
    public StartFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
