/*
 * Binds the floating activity's layout to its screen and a ThreadContainerViewModel, finding no
 * views and wiring no clicks.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.view.base.BaseView;
import com.melririx.message.view.thread.ThreadContainerViewModel;

public class ActivityFloatBinding extends BaseBinding<BaseView, ThreadContainerViewModel> {
    public ActivityFloatBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
