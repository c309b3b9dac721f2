/*
 * Binds the settings container's layout to its screen and view model, finding no views and wiring
 * no clicks.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.view.settings.SettingsView;
import com.melririx.message.view.settings.SettingsContainerViewModel;

public class SettingsBinding extends BaseBinding<SettingsView, SettingsContainerViewModel> {
    public SettingsBinding(DataBindingComponent component, View root) {
        super(component, root);
    }
}
