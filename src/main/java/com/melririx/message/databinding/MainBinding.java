/*
 * Binds the main activity's layout to the activity and MainViewModel, finding no views and wiring
 * no clicks.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.view.MainActivity;
import com.melririx.message.view.MainViewModel;

public class MainBinding extends BaseBinding<MainActivity, MainViewModel> {
    public MainBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
