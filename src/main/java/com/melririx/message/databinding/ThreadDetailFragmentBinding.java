/*
 * Finds the conversation screen's title, call button, message list, full-size media view, input
 * area and ad container. Title and call clicks go to the screen together with the view model's
 * current thread.
 */
package com.melririx.message.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;
import com.melririx.message.R;
import com.melririx.message.view.thread.threadDetail.ThreadDetailView;
import com.melririx.message.view.thread.threadDetail.ThreadDetailViewModel;

public class ThreadDetailFragmentBinding extends BaseBinding<ThreadDetailView, ThreadDetailViewModel> {
    public final TextView tvTitle;
    public final ImageView ivCall;
    public final RecyclerView rvMessages;
    public final ImageView ivMediaFull;
    public final View inputLayout;
    public final FrameLayout adContainer;

    public ThreadDetailFragmentBinding(DataBindingComponent component, View root) {
        super(component, root);
        tvTitle = root.findViewById(R.id.tv_title);
        ivCall = root.findViewById(R.id.iv_call);
        rvMessages = root.findViewById(R.id.rv_messages);
        ivMediaFull = root.findViewById(R.id.iv_media_full);
        inputLayout = root.findViewById(R.id.input_layout);
        adContainer = root.findViewById(R.id.ad_container);
        // The current thread is read at click time, not at construction, so it follows whatever
        // the view model holds then, and both view and vm must be set first.
        tvTitle.setOnClickListener(v -> view.openThreadInfo(vm.getCurrentThread()));
        // Dials the current thread's address, and a null current thread at that moment throws.
        ivCall.setOnClickListener(v -> view.callNumber(vm.getCurrentThread().getAddress()));
    }
}
