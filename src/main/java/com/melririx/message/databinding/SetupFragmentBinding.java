/*
 * Finds the setup screen's onboarding pager, which is null if the layout lacks it, and wires no
 * clicks.
 */
package com.melririx.message.databinding;

import android.view.View;
import androidx.databinding.DataBindingComponent;
import androidx.viewpager2.widget.ViewPager2;
import com.melririx.message.R;
import com.melririx.message.view.setup.SetupView;
import com.melririx.message.view.setup.SetupViewModel;

public class SetupFragmentBinding extends BaseBinding<SetupView, SetupViewModel> {
    public final ViewPager2 vpOnboarding;

    public SetupFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        vpOnboarding = root.findViewById(R.id.vp_onboarding);
    }
}
