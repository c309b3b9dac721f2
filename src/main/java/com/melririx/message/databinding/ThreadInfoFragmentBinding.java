/*
 * Finds the conversation info screen's title, summary block, five per-conversation switches and
 * colour button, and attaches no listener to any of them.
 */
package com.melririx.message.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import com.melririx.message.R;
import com.melririx.message.view.thread.threadInfo.ThreadInfoView;
import com.melririx.message.view.thread.threadInfo.ThreadInfoViewModel;

public class ThreadInfoFragmentBinding extends BaseBinding<ThreadInfoView, ThreadInfoViewModel> {
    public final TextView tvTitle;
    public final View clSummary;
    /**
     * Held as CompoundButton, so the layout may use any checkable widget for the switches, and an
     * absent id leaves the field null.
     */
    public final CompoundButton swCallbutton;
    public final CompoundButton swNotificationled;
    public final CompoundButton swShowsummary;
    public final CompoundButton swVibrate;
    public final CompoundButton swWakeonnotification;
    public final Button btnColor;

    public ThreadInfoFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        tvTitle = root.findViewById(R.id.tv_title);
        clSummary = root.findViewById(R.id.cl_summary);
        swCallbutton = root.findViewById(R.id.sw_callbutton);
        swNotificationled = root.findViewById(R.id.sw_notificationled);
        swShowsummary = root.findViewById(R.id.sw_showsummary);
        swVibrate = root.findViewById(R.id.sw_vibrate);
        swWakeonnotification = root.findViewById(R.id.sw_wakeonnotification);
        btnColor = root.findViewById(R.id.btn_color);
    }
}
