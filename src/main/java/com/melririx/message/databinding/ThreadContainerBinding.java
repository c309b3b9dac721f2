/*
 * Binds the thread container activity's layout to its screen and ThreadContainerViewModel, finding
 * no views and wiring no clicks.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.view.base.ThreadContainerView;
import com.melririx.message.view.thread.ThreadContainerViewModel;

public class ThreadContainerBinding extends BaseBinding<ThreadContainerView, ThreadContainerViewModel> {
    public ThreadContainerBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
